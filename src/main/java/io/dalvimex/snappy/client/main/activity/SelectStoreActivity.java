/*
 * onCreate picks the source. A non-empty id list is fetched once with getStoreList and shown.
 * Otherwise loadGroupStores fetches the first page, and Paginate is attached to the RecyclerView
 * so that it calls onLoadMore as the user nears the end. loading, loadedItems and totalItemCount
 * are shared by the two group loaders and by the Paginate callbacks isLoading and
 * hasLoadedAllItems, which decide whether another page is requested. Tapping a row finishes with
 * RESULT_OK, and back finishes with RESULT_CANCELED; both use the same slide-out animation.
 */
package io.dalvimex.snappy.client.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.paginate.Paginate;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.StoreListAdapter;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.store.PendingMenuItem;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.StoreSearch;
import io.dalvimex.snappy.util.LocationUtil;
import io.dalvimex.snappy.util.SnappyActionBarController;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;

/**
 * Lets the user pick one store: either from a given list of store ids, or from the stores of a
 * group (the app's white-label group when no group is given), which are loaded page by page. The
 * chosen store id comes back as "selectedStoreId", together with the pending menu item the screen
 * was opened with.
 */
public class SelectStoreActivity extends SnappyActivity implements StoreListAdapter.StoreListAdapterListener, Paginate.Callbacks {

    private static final String INTENT_ARG_STORE_IDS = "storeIds";
    private static final String INTENT_ARG_GROUP_ID = "groupId";
    private static final String INTENT_ARG_PENDING_MENU_ITEM = "pendingMenuItem";
    /**
     * Result extra for the chosen store id; the pending menu item goes back under its launch key.
     */
    public static final String INTENT_RESULT_SELECTED_STORE_ID = "selectedStoreId";

    /**
     * Stores per page. The first request covers from 1 to 10, and the next from 11 to 20.
     */
    private static final int PAGE_SIZE = 10;

    private RecyclerView storeList;
    private View noResult;
    private StoreListAdapter storeListAdapter;

    private ArrayList<String> storeIds;
    private String groupId;
    private PendingMenuItem pendingMenuItem;

    // Paging of the group's stores; a list of given ids is loaded in one request.
    private boolean loading = false;
    /**
     * Number of stores received so far; it is the offset for the next page.
     */
    private int loadedItems = 0;
    /**
     * Total reported through the collection count header. Paging stops once loadedItems reaches
     * it.
     */
    private int totalItemCount = 0;

    public SelectStoreActivity() {
        super(true);
    }

    public static Intent getCreateIntent(Context context, ArrayList<String> storeIds, String groupId, PendingMenuItem pendingMenuItem) {
        Intent intent = new Intent(context, SelectStoreActivity.class);
        intent.putStringArrayListExtra(INTENT_ARG_STORE_IDS, storeIds);
        intent.putExtra(INTENT_ARG_GROUP_ID, groupId);
        intent.putExtra(INTENT_ARG_PENDING_MENU_ITEM, pendingMenuItem);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_store);

        storeIds = getIntent().getStringArrayListExtra(INTENT_ARG_STORE_IDS);
        groupId = getIntent().getStringExtra(INTENT_ARG_GROUP_ID);
        pendingMenuItem = getIntent().getParcelableExtra(INTENT_ARG_PENDING_MENU_ITEM);

        SnappyActionBarController actionBarController = new SnappyActionBarController(this);
        actionBarController.setTitle(R.string.select_store_title);
        actionBarController.setPreviousVisibility(View.VISIBLE);
        actionBarController.setPreviousClickListener(v -> onBackPressed());

        noResult = findViewById(R.id.select_store_no_results);
        storeList = findViewById(R.id.select_store_list);
        storeList.setLayoutManager(new LinearLayoutManager(this));
        storeListAdapter = new StoreListAdapter(this, this);
        storeList.setAdapter(storeListAdapter);

        // A given, non-empty id list takes precedence over the group; a null or empty list falls
        // through to group paging.
        if (storeIds != null && !storeIds.isEmpty()) {
            loadStoreList();
        } else {
            loadGroupStores();
            // Paginate asks for more when the user scrolls within 3 items of the end, and a
            // loading row is added to the list.
            Paginate.with(storeList, this)
                    .setLoadingTriggerThreshold(3)
                    .addLoadingListItem(true)
                    .build();
        }
    }

    private void loadStoreList() {
        showLoading();
        SnappyRESTClient.getStoreList(this, storeIds, new SnappyRequestCallback<StoreREST[]>() {
            @Override
            public void onSuccess(StoreREST[] stores, Header[] headers, int statusCode) {
                hideLoading();
                showStores(stores);
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                // Showing null switches to the no-results view, so the screen is not left blank
                // after a failure.
                showStores(null);
                UIUtils.showToastError(SelectStoreActivity.this, error, R.string.error_store_search);
            }
        });
    }

    /**
     * With no group id, the search is left as StoreSearch built it. A new search is made for every
     * page, so all pages use the same filter.
     */
    private StoreSearch createSearch() {
        StoreSearch search = new StoreSearch(this);
        if (!TextUtils.isEmpty(groupId)) {
            search.whiteLabelGroupId = groupId;
        }
        return search;
    }

    private void loadGroupStores() {
        StoreSearch search = createSearch();
        search.from = 1;
        search.to = PAGE_SIZE;

        // Set before the request, so Paginate does not fire onLoadMore while the first page is
        // still in flight.
        loading = true;
        showLoading();
        SnappyRESTClient.searchForStore(this, search, (stores, headers, statusCode) -> {
            hideLoading();
            loadedItems = stores == null ? 0 : stores.length;
            // loadedItems is passed as the fallback. With no header, the total equals what came
            // back, so no further page is requested.
            totalItemCount = SnappyRESTClient.getHeaderIntValue(headers,
                    SnappyRESTClient.HTTP_HEADER_COLLECTION_COUNT, loadedItems);
            showStores(stores);
            loading = false;
        }, error -> {
            hideLoading();
            showStores(null);
            loading = false;
            UIUtils.showToastError(this, error, R.string.error_store_search);
        });
    }

    private void showStores(StoreREST[] stores) {
        boolean empty = stores == null || stores.length == 0;
        storeList.setVisibility(empty ? View.GONE : View.VISIBLE);
        noResult.setVisibility(empty ? View.VISIBLE : View.GONE);
        // setData replaces what the adapter shows and also gets the current location.
        storeListAdapter.setData(stores, LocationUtil.getLocation(this));
    }

    @Override
    public void onLoadMore() {
        StoreSearch search = createSearch();
        // Continues after what is already loaded: with 10 stores loaded, the next request covers
        // 11 to 20.
        search.from = loadedItems + 1;
        search.to = loadedItems + PAGE_SIZE;

        loading = true;
        SnappyRESTClient.searchForStore(this, search, (stores, headers, statusCode) -> {
            if (stores == null || stores.length == 0) {
                // Nothing more came back, so paging stops.
                totalItemCount = loadedItems;
            } else {
                // The count grows by what actually arrived, so a short page of 4 after the first
                // 10 makes the next request start at 15.
                loadedItems += stores.length;
                // New stores are added to those already shown, unlike showStores, which replaces
                // them.
                storeListAdapter.addData(stores);
            }
            loading = false;
        }, error -> {
            loading = false;
            // Making the total equal to what is loaded makes hasLoadedAllItems true, so a failed
            // page ends paging rather than being requested again on each scroll.
            totalItemCount = loadedItems;
            UIUtils.showToastError(this, error, R.string.error_store_search);
        });
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Also true at once when both counters are zero, as after an empty or failed first page.
        return loadedItems >= totalItemCount;
    }

    @Override
    public void onStoreSelected(StoreREST store) {
        Intent data = new Intent();
        data.putExtra(INTENT_RESULT_SELECTED_STORE_ID, store.getStoreId());
        // The pending menu item the screen was opened with goes back to the caller along with the
        // chosen store.
        data.putExtra(INTENT_ARG_PENDING_MENU_ITEM, pendingMenuItem);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}

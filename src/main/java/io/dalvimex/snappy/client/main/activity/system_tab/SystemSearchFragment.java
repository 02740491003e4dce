/*
 * Shows a paged list of stores matching a query string, a set of filters and a search location,
 * and opens the screens that edit the query and the filters. Each search first resolves the
 * location in getStoresBySearch: from the device's current location when no address is saved, from
 * a Places lookup when the saved address has a place ID, or by geocoding the address name on a
 * background thread. searchImpl then requests the first page. currentSearchCriteria holds what the
 * user picked, and lastSearchCriteria holds a copy of what was last requested; a search with
 * unchanged criteria is skipped unless forced, and replies whose criteria no longer match are
 * ignored. onLoadMore fetches later pages through the Paginate callbacks, sharing the loading,
 * loadedItems and totalItemCount fields with searchImpl. Picking a store loads its data and then
 * opens the store screen with the pending forward action.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Spanned;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.paginate.Paginate;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.StoreSearch;
import io.dalvimex.snappy.util.LocationUtil;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment that allows users to search for stores with a set of filters.
 *
 */
public class SystemSearchFragment extends SystemBaseTabFragment implements Paginate.Callbacks,
        GoogleApiClient.OnConnectionFailedListener, StoreListAdapter.StoreListAdapterListener {

    /**
     * Rows per request: the first page asks for rows 1 to 10, the next for 11 to 20, and so on.
     */
    private static final int PAGE_SIZE = 10;

    private EditText searchField;

    private RecyclerView storeList;
    private View noResult;
    private SystemFilterBar filterBar;
    private SwipeRefreshLayout refreshLayout;
    private StoreListAdapter storeListAdapter;

    /**
     * Criteria being edited by the query screen, the filter screen, the filter bar and
     * setSearchFilterAndQuery; each request is built from it.
     */
    private StoreSearchCriteria currentSearchCriteria = new StoreSearchCriteria();
    /**
     * Null until the first search; after that, a copy of the criteria of the latest first-page
     * request, used to skip repeats and to spot replies to older searches.
     */
    private StoreSearchCriteria lastSearchCriteria = null;

    /**
     * Reported to Paginate through isLoading; true while a page request is outstanding.
     */
    private boolean loading = false;
    /**
     * totalItemCount comes from the Response-Size header and loadedItems counts the rows shown;
     * hasLoadedAllItems compares the two.
     */
    private int totalItemCount = 0;
    private int loadedItems = 0;

    // If the users selected a store, this explains how to forward the user next.
    private StoreHomeActivity.PENDING_ACTION forwardAction;

    private PlacesClient placesClient;

    static SystemSearchFragment newInstance() {
        return new SystemSearchFragment();
    }

    public SystemSearchFragment() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        FragmentActivity activity = getActivity();
        if (context == null || activity == null) {
            return;
        }

        // Used in getStoresBySearch for saved addresses that have a place ID; if the context or
        // activity is null it is never created.
        placesClient = Places.createClient(context);

        // Location permission is requested only when not yet granted; the answer arrives in
        // onRequestPermissionsResult with the same request code, 53.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            requestPermissions(permissions, 53);
        }
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_system_search, container, false);
        Context context = getContext();
        if (context == null) {
            return v;
        }

        // The header and the search field both open the query screen through the same listener.
        v.findViewById(R.id.system_home_header_search).setOnClickListener(actionBarSearchClick);

        // Action bar controls
        searchField = v.findViewById(R.id.action_bar_search_field);
        searchField.setOnClickListener(actionBarSearchClick);

        ImageButton filterButton = v.findViewById(R.id.action_bar_filter);
        // The filter screen gets a copy of the current filters under the "filters" key; its result
        // comes back in onActivityResult under the filter request code with the same key.
        filterButton.setOnClickListener(filterView -> {
            Intent intent = new Intent(context, StoreSearchFilterActivity.class);
            intent.putParcelableArrayListExtra("filters",
                    new ArrayList<>(currentSearchCriteria.getFilters()));
            startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_FILTER);
        });

        // Search result list
        storeList = v.findViewById(R.id.system_search_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        storeList.setLayoutManager(layoutManager);
        storeListAdapter = new StoreListAdapter(context, this);
        storeList.setAdapter(storeListAdapter);

        // Refresh layout
        refreshLayout = v.findViewById(R.id.system_search_refresh);

        // Filter bar
        filterBar = v.findViewById(R.id.system_search_filter_bar);
        // Toggling or deleting a chip replaces the criteria's filters with the ones still
        // selected, clears the forward action and forces a new search.
        filterBar.setListener(() -> {
            List<StoreSearchCriteria.StoreSearchFilter> filters = filterBar.getSelectedFilters();
            currentSearchCriteria.setFilters(filters);
            forwardAction = null; // reset forward action
            getStoresBySearch(true);
        });

        // Pull-to-refresh always forces a fresh first page.
        refreshLayout.setOnRefreshListener(() -> getStoresBySearch(true));

        // Shown instead of the list when a first page comes back empty.
        noResult = v.findViewById(R.id.system_search_no_results);

        // Pagination for the store list
        Paginate.with(storeList, this)
                .setLoadingTriggerThreshold(3)
                .addLoadingListItem(true)
                .build();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first search after the view is created is forced, so it runs even though
        // lastSearchCriteria is still null.
        getStoresBySearch(true);
    }

    /**
     * Brings the search field and filter bar in line with the criteria, then searches unforced, so
     * a fetch happens only when the criteria, including the freshly resolved location, differ from
     * the last search.
     */
    @Override
    public void onRefresh(boolean isForward) {
        updateSearchFieldText(currentSearchCriteria.queryString);
        filterBar.setFilters(currentSearchCriteria.getFilters());
        getStoresBySearch(false);
    }

    /**
     * Handler for when the action bar search field is clicked
     */
    private View.OnClickListener actionBarSearchClick = v -> {
        // The query screen receives the current query and returns the submitted one under the same
        // key.
        Intent intent = new Intent(getContext(), SystemStoreSearchActivity.class);
        intent.putExtra("queryString", currentSearchCriteria.queryString);
        startActivityForResult(intent, AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_SEARCH);
    };

    /**
     * Resolves the search location (saved address or current location) and then searches.
     *
     * @param forceSearch if this is true, it forces a search even if criteria hasn't changed
     */
    private void getStoresBySearch(boolean forceSearch) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // A saved address takes precedence over the device location; null means the current
        // location is used.
        final PreferenceUtils.AddressInfo addressInfo = PreferenceUtils.getSavedSearchAddress(context);
        if (addressInfo == null) {
            // use the user's current location
            Location loc = LocationUtil.getLocation(context);
            // With no location fix the search still runs, with a null location in the criteria.
            if (loc == null) {
                currentSearchCriteria.location = null;
            } else {
                currentSearchCriteria.location = new LatLng(loc.getLatitude(), loc.getLongitude());
            }
            searchImpl(forceSearch);

        } else if (!TextUtils.isEmpty(addressInfo.placeId)) {
            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
            FetchPlaceRequest request = FetchPlaceRequest.builder(addressInfo.placeId, placeFields).build();
            // The search starts from the success callback, after the place's coordinates are
            // stored in the criteria.
            placesClient.fetchPlace(request).addOnSuccessListener(response -> {
                Place place = response.getPlace();
                currentSearchCriteria.location = place.getLatLng();
                searchImpl(forceSearch);
            });

        } else {
            // The activity is captured before the thread starts so the geocoding result can be
            // posted back to the UI thread.
            Geocoder geo = new Geocoder(getContext());
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            new Thread(() -> {
                List<Address> results = null;
                boolean ioFailed = false;
                try {
                    // Geocoding runs on a background thread; only the first match is used, no match
                    // means no search, and an IOException stops the refresh and shows an error.
                    results = geo.getFromLocationName(addressInfo.name, 1);
                } catch (IOException e) {
                    // Couldn't find address
                    ioFailed = true;
                }
                // Copied into final locals because the UI-thread lambda can only capture
                // effectively final variables.
                final List<Address> found = results;
                final boolean failed = ioFailed;
                activity.runOnUiThread(() -> {
                    Context ctx = getContext();
                    // The fragment may have been detached while geocoding ran; in that case the
                    // result is dropped.
                    if (ctx == null) {
                        return;
                    }
                    if (failed) {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(ctx, R.string.error_store_search, Toast.LENGTH_LONG).show();
                    } else if (found != null && found.size() > 0) {
                        currentSearchCriteria.location = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                        searchImpl(forceSearch);
                    }
                });
            }).start();
        }
    }

    /**
     * Starts a new first-page search for the current criteria and resets the paging counters; the
     * location must already be resolved into the criteria.
     */
    private void searchImpl(boolean forceSearch) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // For example, onRefresh passes false, so if nothing changed since the last search the
        // list and paging state are left as they are.
        if (!forceSearch && currentSearchCriteria.equals(lastSearchCriteria)) {
            return;
        }

        // Created lazily, then overwritten by copying before the request goes out, so replies are
        // compared against the newest request, not the one that sent them.
        if (lastSearchCriteria == null) {
            lastSearchCriteria = new StoreSearchCriteria();
        }

        lastSearchCriteria.copy(currentSearchCriteria);
        showLoading();

        // Set up the store search
        StoreSearch search = new StoreSearch(context);
        search.setSearch(currentSearchCriteria);
        search.from = 1;
        search.to = PAGE_SIZE;

        // Reset other variables
        totalItemCount = 0;
        loadedItems = 0;
        loading = true;

        // Do the actual search
        final StoreSearchCriteria searched = new StoreSearchCriteria();
        searched.copy(currentSearchCriteria);
        SnappyRESTClient.searchForStore(context, search, (storeRESTS, headers, code) -> {
            // Replies can land out of order: one for criteria searched before the last ones must
            // not replace the rows of the newer search.
            if (!searched.equals(lastSearchCriteria)) {
                hideLoading();
                return;
            }
            totalItemCount = 0;
            loadedItems = 0;
            hideLoading();
            // Total matching rows; when the header is missing it is 0, which makes
            // hasLoadedAllItems true at once and stops paging.
            int total = SnappyRESTClient.getHeaderIntValue(headers, "Response-Size", 0);
            refreshLayout.setRefreshing(false);

            if (storeRESTS == null || storeRESTS.length == 0) {
                storeList.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            } else {
                loadedItems = storeRESTS.length;
                storeList.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.GONE);
            }

            totalItemCount = total;
            // Rebuilt from the criteria's coordinates and handed to the adapter with the rows;
            // null when there is no search location.
            Location location = null;
            if (currentSearchCriteria.location != null) {
                location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(currentSearchCriteria.location.latitude);
                location.setLongitude(currentSearchCriteria.location.longitude);
            }

            storeListAdapter.setData(storeRESTS, location);
            // Clearing the flag lets Paginate ask for more; with a total of 25 and 10 loaded,
            // hasLoadedAllItems is false, so rows 11 to 20 can be requested next.
            loading = false;

        }, error -> {
            // A failed first page clears the loading flag and the refresh spinner and shows an
            // error toast.
            loading = false;
            hideLoading();
            refreshLayout.setRefreshing(false);
            UIUtils.showToastError(getContext(), error, R.string.error_store_search);
        });
    }

    /**
     * Helper function that updates the text of the search field.
     */
    private void updateSearchFieldText(String query) {
        // Shows the query followed by the location label, with the label greyed out; for query
        // "pizza" and no saved address, the grey span starts at index 5 and covers the space and
        // the current-location text.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // A null query becomes empty, so the grey span starts at 0 and covers the whole text.
        if (query == null) {
            query = "";
        }

        final PreferenceUtils.AddressInfo addr = PreferenceUtils.getSavedSearchAddress(context);
        String location;
        if (addr == null) {
            location = getString(R.string.current_location);
        } else {
            location = addr.name;
        }

        Spannable wordToSpan = new SpannableString(query + " " + location);
        wordToSpan.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(context, R.color.light_gray)),
                query.length(), wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchField.setText(wordToSpan);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the query and filter request codes are handled here; any other code goes to the
        // superclass.
        switch (requestCode) {

            case AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_SEARCH:
                //  SystemStoreSearchActivity
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The user submitted a search query
                    String query = data.getStringExtra("queryString");
                    updateSearchFieldText(query);
                    // The search is not forced, so submitting the same query with an unchanged
                    // location leaves the list as it is.
                    currentSearchCriteria.queryString = query;
                    getStoresBySearch(false);
                }
                break;

            case AppConstants.INTENT_REQUEST_CODE_SYSTEM_STORE_FILTER:
                // StoreSearchFilterActivity
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<StoreSearchCriteria.StoreSearchFilter> filters = data.getParcelableArrayListExtra("filters");
                    currentSearchCriteria.setFilters(filters);
                    // Changing filters clears the forward action, as the filter bar listener also
                    // does.
                    forwardAction = null;
                    filterBar.setFilters(filters);
                    getStoresBySearch(false);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Set the initial search Filter and Query.
     */
    void setSearchFilterAndQuery(StoreSearchCriteria.StoreSearchFilter filter, String queryString) {
        // Builds a one-filter list, or an empty one when the filter is null; no search runs here,
        // and the criteria are used on the next refresh.
        final List<StoreSearchCriteria.StoreSearchFilter> filters = new ArrayList<>(1);
        if (filter != null) {
            filters.add(filter);
        }
        currentSearchCriteria.setFilters(filters);
        currentSearchCriteria.setQueryString(queryString);
    }

    /**
     * Sets the action used after a store is selected.
     */
    void setForwardAction(StoreHomeActivity.PENDING_ACTION forwardAction) {
        // Kept until a store is picked; cleared whenever the filters change.
        this.forwardAction = forwardAction;
    }

    @Override
    public void onResume() {
        super.onResume();
        // this can be called before the view is created
        if (isViewInitialized) {
            // onRefresh touches searchField and filterBar, so it runs only after the view exists;
            // onSelected has the same guard.
            onRefresh(false);
        }
    }

    /**
     * Triggers when this tab is selected.
     */
    @Override
    public void onSelected() {
        if (isViewInitialized) {
            onRefresh(false);
        }
    }

    /**
     * Called by Paginate near the end of the list while isLoading and hasLoadedAllItems are false;
     * asks for the next PAGE_SIZE rows after those loaded, so with 10 loaded it requests rows 11
     * to 20.
     */
    @Override
    public void onLoadMore() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        loading = true;
        StoreSearch search = new StoreSearch(context);
        search.setSearch(currentSearchCriteria);
        search.from = loadedItems + 1;
        search.to = loadedItems + PAGE_SIZE;
        // Snapshot of the criteria for this page; a reply is ignored if a newer first-page search
        // has started since.
        final StoreSearchCriteria searched = new StoreSearchCriteria();
        searched.copy(currentSearchCriteria);
        SnappyRESTClient.searchForStore(context, search, (storeRESTS, headers, code) -> {
            if (!searched.equals(lastSearchCriteria)) {
                return;
            }
            if (storeRESTS == null || storeRESTS.length <= 0) {
                totalItemCount = loadedItems; // no additional data. Set them equal so we stop trying to paginate
            } else {
                // New rows are appended and the count advances, which moves the next page's range
                // forward.
                loadedItems += storeRESTS.length;
                storeListAdapter.addData(storeRESTS);
            }

            loading = false;

        }, error -> {
            if (!searched.equals(lastSearchCriteria)) {
                return;
            }
            loading = false;
            UIUtils.showToastError(getContext(), error, R.string.error_store_search);
        });
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Paging stops once the loaded count reaches the header total, or once an empty page sets
        // the total equal to the loaded count.
        return loadedItems >= totalItemCount;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The error code is logged and the error message is shown in a toast.
        Log.e("SystemSearch", "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        String msg = getString(R.string.error_google_api, result.getErrorMessage());
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 53) {
            // The request code used in requestPermissions(). See onCreate().
            return;
        }
        // Only the first permission is checked; when granted, onRefresh runs an unforced search
        // regardless of its argument, so a fetch happens when the newly available location changes
        // the criteria.
        if (permissions.length > 0 &&
                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // perform the search again
            onRefresh(true);
        }
    }

    @Override
    public void onStoreSelected(StoreREST store) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // this fragment may already be detached
        if (isDetached) {
            return;
        }

        // The store is added to the singleton's map before its data loads, and the loading
        // indicator stays up until the callback.
        SnappySingleton.getInstance().addStoreToMap(store);
        showLoading();
        Utils.loadStoreAndMenusAndChangeContext(activity, store.getStoreId(), success -> {
            // The callback can arrive after the fragment is detached or the activity destroyed;
            // both cases return before touching the UI.
            if (isDetached) {
                return;
            }
            Activity activity1 = getActivity();
            if (activity1.isDestroyed())
                return;

            hideLoading();
            // On success the store screen opens with the forward action and a slide transition;
            // otherwise only the loading indicator is hidden.
            if (success == Boolean.TRUE) {
                activity1.startActivity(StoreHomeActivity.getCreateIntent(activity1, store.getStoreId(),
                        forwardAction, null));
                activity1.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        });
    }
}

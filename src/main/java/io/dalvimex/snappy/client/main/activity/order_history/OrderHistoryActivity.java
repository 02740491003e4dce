/*
 * Lists the user's past orders for a store as cards, loaded ten at a time. getOrderHistory fetches
 * page 1 and resets the list; it runs on each start and on pull-to-refresh. Paginate calls
 * onLoadMore for later pages and reads isLoading and hasLoadedAllItems to decide when. These calls
 * share the fields totalCount, loadedCount and loading. Tapping a card opens that order's detail
 * screen for a result, and a store id returned from it is passed back to this screen's caller
 * before the screen closes.
 */
package io.dalvimex.snappy.client.main.activity.order_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paginate.Paginate;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.view.OrderPreviewCard;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.client.model.order.OrderHistoryResponseREST;
import io.dalvimex.snappy.util.AsyncHttpTaskCallback;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderHistoryActivity extends SnappyActivity implements SwipeRefreshLayout.OnRefreshListener, Paginate.Callbacks {

    /**
     * Extra key used both for the result read from the detail screen and for the result this
     * screen returns.
     */
    public static final String INTENT_RESULT_SWITCH_STORE_ID = "switchStoreId";
    public static final String INTENT_STORE_ID = "storeId";

    /**
     * Orders requested per call; also used to turn loadedCount into the next page number.
     */
    private static final int PAGE_SIZE = 10;

    private View noResult;
    RecyclerView orderHistoryList;
    OrderHistoryAdapter orderHistoryAdapter;
    SwipeRefreshLayout refreshLayout;
    String storeId;

    /**
     * Total reported by the server; pagination stops once loadedCount reaches it.
     */
    int totalCount = 0;
    int loadedCount = 0;
    /**
     * True while a request is in flight, so Paginate does not start another page load.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        ActionBar actionBar = getSupportActionBar();

        // May be null when the caller gives no store id; it is passed to every request unchanged.
        storeId = getIntent().getStringExtra(INTENT_STORE_ID);

        if(actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar, false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_exit);
            View view = actionBar.getCustomView();
            view.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back button closes the screen without setting a result.
                    onFinish(false, null);
                }
            });

            TextView title = view.findViewById(R.id.action_bar_title);
            title.setText(R.string.order_history_title);

            view.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
        }

        noResult = findViewById(R.id.no_results);

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.order_history_refresh);
        refreshLayout.setOnRefreshListener(this);

        orderHistoryList = (RecyclerView)findViewById(R.id.order_history_list);
        orderHistoryList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        orderHistoryAdapter = new OrderHistoryAdapter(this);
        orderHistoryList.setAdapter(orderHistoryAdapter);

        // Adds a loading row at the end of the list and calls onLoadMore when scrolling comes near
        // the last rows.
        Paginate.with(orderHistoryList, this)
                .setLoadingTriggerThreshold(3)
                .addLoadingListItem(true)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including a return from the detail screen, so the list reloads from
        // page 1 each time.
        showLoading();
        getOrderHistory();
    }

    private void getOrderHistory() {
        // The counters are reset before the request, so while it is pending hasLoadedAllItems is
        // true (0 >= 0) and no next page is requested.
        totalCount = 0;
        loadedCount = 0;
        loading = true;

        SnappyRESTClient.getUserOrderHistory(this, storeId, PAGE_SIZE, 1, new AsyncHttpTaskCallback<OrderHistoryResponseREST>() {
            @Override
            public void onCallback(OrderHistoryResponseREST res, Header[] headers, int statusCode) {
                totalCount = 0;
                loadedCount = 0;

                hideLoading();
                refreshLayout.setRefreshing(false);

                // A missing or empty page shows the no-results view and empties the adapter; a
                // totalCount of 0 keeps pagination off.
                if(res == null || res.currentPage == null || res.currentPage.length == 0) {
                    orderHistoryList.setVisibility(View.GONE);
                    noResult.setVisibility(View.VISIBLE);

                    totalCount = 0;
                    orderHistoryAdapter.setData(null);
                }
                else {
                    loadedCount = res.currentPage.length;
                    orderHistoryList.setVisibility(View.VISIBLE);
                    noResult.setVisibility(View.GONE);

                    // totalSize is the server's count of all orders, which loaded rows are
                    // compared against.
                    totalCount = res.totalSize;
                    orderHistoryAdapter.setData(res.currentPage);

                }

                loading = false;
            }
        }, new AsyncTaskCallback<ErrorREST>() {
            @Override
            public void onCallback(ErrorREST error) {
                // After an error the counters remain at zero from the reset, so no more pages load
                // until the next refresh or start.
                loading = false;

                hideLoading();
                refreshLayout.setRefreshing(false);
                UIUtils.showToastError(OrderHistoryActivity.this, error, R.string.error_order_history);
            }
        });
    }

    @Override
    public void onLoadMore() {
        loading = true;
        // The next page follows from the number of loaded rows. 10 rows gives floor(10/10) = 1, so
        // page 2 is requested; 15 rows also gives 1, so page 2 is fetched again and overlaps rows
        // already held.
        int page = (int)Math.floor((float)loadedCount / (float)PAGE_SIZE);
        SnappyRESTClient.getUserOrderHistory(this, storeId, PAGE_SIZE, page + 1, new AsyncHttpTaskCallback<OrderHistoryResponseREST>() {
            @Override
            public void onCallback(OrderHistoryResponseREST res, Header[] headers, int statusCode) {
                // An empty page marks the end: totalCount drops to loadedCount, so
                // hasLoadedAllItems becomes true.
                if(res == null || res.currentPage == null || res.currentPage.length <= 0) {
                    totalCount = loadedCount;
                }
                else {
                    // Rows are placed by the server's page number and size, so page 2 of size 10
                    // starts at row 10. loadedCount only grows, so a repeated page cannot shrink
                    // it.
                    int offset = (res.pageNumber - 1) * res.pageSize;
                    loadedCount = Math.max(loadedCount, offset + res.currentPage.length);
                    orderHistoryAdapter.insertData(offset, res.currentPage);
                }

                loading = false;
            }
        }, new AsyncTaskCallback<ErrorREST>() {
            @Override
            public void onCallback(ErrorREST error) {
                loading = false;

                // A failed page leaves the counts unchanged, so a later scroll may request the
                // same page again.
                UIUtils.showToastError(OrderHistoryActivity.this, error, R.string.error_order_history);
            }
        });
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Also true when both counts are zero, both before the first page arrives and after an
        // empty result.
        return loadedCount >= totalCount;
    }

    @Override
    public void onRefresh() {
        getOrderHistory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the detail screen are handled here; a returned store id closes this
        // screen and passes the id on.
        if(requestCode == AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL) {
            if (resultCode == RESULT_OK && data != null) {
                String switchStoreId = data.getStringExtra(INTENT_RESULT_SWITCH_STORE_ID);
                if(switchStoreId != null) {
                    onFinish(true, switchStoreId);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        onFinish(false, null);
    }

    /**
     * Only a store switch sets a result; a plain close leaves the activity's default result.
     */
    private void onFinish(boolean switchStore, String switchStoreId) {
        if(switchStore) {
            Intent data = new Intent();
            data.putExtra(INTENT_RESULT_SWITCH_STORE_ID, switchStoreId);
            setResult(RESULT_OK, data);
        }

        finish();
        // Slides out to the right, the reverse of the transition used when a detail screen opens.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * An inner, non-static class, so the click handler can call the activity's
     * startActivityForResult and overridePendingTransition.
     */
    class OrderHistoryViewHolder extends RecyclerView.ViewHolder {

        Context context;
        OrderPreviewCard view;

        OrderHistoryViewHolder(Context context, View rowView) {
            super(rowView);

            this.context = context;

            view = (OrderPreviewCard)rowView.findViewById(R.id.order_preview_card);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderHistoryREST orderDetails = OrderHistoryViewHolder.this.view.getOrder();
                    // Cards without a bound order ignore clicks. The request code routes the
                    // detail screen's result to onActivityResult.
                    if(orderDetails != null) {
                        Intent orderIntent = new Intent(OrderHistoryViewHolder.this.context, OrderHistoryDetailActivity.class);
                        orderIntent.putExtra("orderId", orderDetails.orderId);
                        orderIntent.putExtra("displayId", orderDetails.displayId);
                        orderIntent.putExtra("storeImage", orderDetails.storeImage);
                        startActivityForResult(orderIntent, AppConstants.INTENT_REQUEST_CODE_ORDER_HISTORY_DETAIL);
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }
                }
            });
        }
    }

    private class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryViewHolder> {

        List<OrderHistoryREST> data = new ArrayList<>();

        Context context;

        OrderHistoryAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public OrderHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(this.context).inflate(R.layout.view_order_history_card, parent, false);
            // The same padding is applied to every side of each row, in code.
            int padding = getResources().getDimensionPixelSize(R.dimen.padding);
            rowView.setPadding(padding, padding, padding, padding);
            OrderHistoryViewHolder viewHolder = new OrderHistoryViewHolder(this.context, rowView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull OrderHistoryViewHolder holder, int position) {
            OrderHistoryREST order = data.get(position);
            holder.view.setOrder(order);
        }

        /**
         * Places a page of orders starting at index: at or past the end it is appended, otherwise
         * rows from index onward are replaced. Example: with 15 rows, index 10 and 10 new orders,
         * rows 0 to 9 are kept and 10 are added to give 20, rows 10 to 14 are reported changed and
         * 5 rows are reported inserted at 15.
         */
        void insertData(int index, OrderHistoryREST[] data) {
            int originalLength = this.data.size();
            if(index >= originalLength) {
                Collections.addAll(this.data, data);
                notifyItemRangeInserted(originalLength, data.length);
            }
            else {
                ArrayList<OrderHistoryREST> orderHistoryCurrent = new ArrayList<>(this.data.subList(0, index));
                this.data.clear();
                this.data.addAll(orderHistoryCurrent);
                Collections.addAll(this.data, data);
                notifyItemRangeChanged(index, originalLength - index);
                notifyItemRangeInserted(originalLength, data.length - (originalLength - index));
            }
        }

        /**
         * Null clears the list; the whole list is redrawn in either case.
         */
        void setData(OrderHistoryREST[] data) {
            this.data.clear();
            if(data != null) {
                Collections.addAll(this.data, data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}

/*
 * Lists a store's reward transactions, fetched from the server in pages of PAGE_SIZE rows.
 * refreshHistory loads page 1 and reads the total row count from the Response-Size header. It then
 * gives the adapter an array of that length whose unloaded tail is null, and null rows are drawn
 * as loading placeholders. When scrolling stops, the scroll listener checks the first and last
 * visible rows, and if either is null it calls updateHistory for that row's page, which writes the
 * results in at the page's offset. The store id, name and header image come from intent extras,
 * and back navigation finishes with a slide animation.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.reward.RewardTransaction;
import io.dalvimex.snappy.util.AsyncHttpTaskCallback;
import io.dalvimex.snappy.util.AsyncTaskCallback;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class RewardsHistoryActivity extends SnappyActivity {
    public static final String INTENT_STORE_NAME = "storeName";
    public static final String INTENT_STORE_ID = "storeId";
    public static final String INTENT_STORE_IMAGE = "storeImage";

    /**
     * Rows per request. It is also the divisor that maps a row position to its page number.
     */
    private final static int PAGE_SIZE = 15;

    private String storeId;

    private RecyclerViewAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The total reported in the Response-Size header. It outlives each refresh, so a response
     * without the header reuses the previous value, which starts at 0.
     */
    private int size = 0;

    public RewardsHistoryActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_history);
        ActionBar actionBar = getSupportActionBar();
        // The default action bar is hidden; the layout's own back button and header replace it.
        if(null != actionBar) actionBar.hide();

        // Passed unchanged to every history request, including when the extra is absent and this
        // is null.
        storeId = getIntent().getStringExtra(INTENT_STORE_ID);

        findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView headerTitle = findViewById(R.id.header_title);
        ImageView headerImage = findViewById(R.id.header_image);

        String storeImage = getIntent().getStringExtra(INTENT_STORE_IMAGE);
        String storeName = getIntent().getStringExtra(INTENT_STORE_NAME);

        if (!TextUtils.isEmpty(storeImage)) {
            ImageLoader.loadImage(this, headerImage, storeImage, R.drawable.rewards_card_bg);
        }
        else {
            headerImage.setImageResource(R.drawable.rewards_card_bg);
        }

        headerTitle.setText(storeName);

        RecyclerView historyList = findViewById(R.id.reward_history_list);
        mAdapter = new RecyclerViewAdapter();
        mLinearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        historyList.setLayoutManager(mLinearLayoutManager);
        historyList.setAdapter(mAdapter);

        refreshLayout = findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHistory();
            }
        });

        historyList.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                super.onScrollStateChanged(recyclerView,newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    int firstVisibleItem = 0;
                    int lastVisibleItem = 0;
                    firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                    lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();

                    // Rows below PAGE_SIZE are in page 1, which refreshHistory loads, so when every
                    // visible row is in page 1 no fetch is triggered.
                    if ( lastVisibleItem < PAGE_SIZE){
                        return;
                    }

                    // placeholder rows are null; load the page they belong to
                    if (mAdapter.getItem(firstVisibleItem) == null) {
                        // Pages are 1-based. For example, row 37 gives 37/15 = 2, so page 3 is
                        // requested, covering rows 30 to 44.
                        int page = (firstVisibleItem/PAGE_SIZE) + 1;
                        updateHistory(page);
                    }

                    if (mAdapter.getItem(lastVisibleItem) == null) {
                        int page = (lastVisibleItem/PAGE_SIZE) + 1;
                        updateHistory(page);
                    }
                }
            }

        });

        // History is fetched on create only when SnappySingleton holds a user; otherwise the list
        // stays empty until the user swipes to refresh.
        if(SnappySingleton.getUser() != null) {
            refreshHistory();
        }
    }

    /**
     * Loads page 1 and rebuilds the whole list. Both callbacks clear the loading indicator and the
     * swipe spinner.
     */
    private void refreshHistory() {
        showLoading();
        SnappyRESTClient.getRewardsHistory(this, storeId, PAGE_SIZE,1, new AsyncHttpTaskCallback<RewardTransaction[]>() {
            @Override
            public void onCallback(RewardTransaction[] result, Header[] headers, int statusCode) {
                // The response can arrive after the activity is gone; this return keeps the
                // callback away from views that no longer exist.
                if(!UIUtils.isActivityStillValid(RewardsHistoryActivity.this)){
                    return;
                }
                hideLoading();
                refreshLayout.setRefreshing(false);

                // Reads headers without a null check, so headers must be non-null. Integer.valueOf
                // throws on a non-numeric value. Header names are case-insensitive.
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Response-Size")){
                        size=Integer.valueOf(header.getValue());
                        break;
                    }
                }

                // Sizing by the larger value keeps every returned row even when the header is
                // missing or smaller. For example, size 40 with 15 results gives 40 slots, and
                // slots 15 to 39 stay null as placeholders. result must be non-null.
                RewardTransaction[] toDisplay = new RewardTransaction[Math.max(size, result.length)];
                System.arraycopy(result,0,toDisplay,0,result.length);

                // Replaces the list, so pages loaded before a refresh are discarded.
                mAdapter.setTransactionList(toDisplay);
            }

        }, new AsyncTaskCallback<ErrorREST>() {
            @Override
            public void onCallback(ErrorREST error) {
                if(!UIUtils.isActivityStillValid(RewardsHistoryActivity.this)){
                    return;
                }
                hideLoading();
                refreshLayout.setRefreshing(false);
                UIUtils.showToastError(RewardsHistoryActivity.this, error, R.string.error_transaction_history);
            }
        });
    }

    /**
     * Fetches one page quietly, with no loading indicator, and merges it at row
     * (page-1)*PAGE_SIZE; page 3, for example, starts at row 30.
     */
    private void updateHistory(int page) {
        SnappyRESTClient.getRewardsHistory(this, storeId, PAGE_SIZE,page, new AsyncHttpTaskCallback<RewardTransaction[]>() {
            @Override
            public void onCallback(RewardTransaction[] result, Header[] headers, int statusCode) {
                if(!UIUtils.isActivityStillValid(RewardsHistoryActivity.this)){
                    return;
                }
                mAdapter.updateTransactionList(result, (page-1)*PAGE_SIZE);
            }

        }, new AsyncTaskCallback<ErrorREST>() {
            @Override
            public void onCallback(ErrorREST error) {
                // failed page loads are ignored
            }
        });
    }

    /**
     * Rows may be null, each standing for a transaction not yet loaded.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter {
        List<RewardTransaction> transactionList = new ArrayList<>();

        /**
         * A null array leaves the list empty.
         */
        void setTransactionList(RewardTransaction[] transactions) {
            transactionList.clear();
            if(transactions != null) {
                Collections.addAll(transactionList, transactions);
            }
            notifyDataSetChanged();
        }

        /**
         * Out-of-range positions, including the -1 a layout manager reports when nothing is
         * visible, return null like a placeholder instead of throwing.
         */
        RewardTransaction getItem(int position){
            if (position >= transactionList.size() || position < 0) {
                return null;
            }
            return transactionList.get(position);
        }

        /**
         * Rows inside the list are overwritten and the rest are appended. For example, with size
         * 40, offset 30 and 15 results, rows 30 to 39 are replaced and 5 rows are added at 40 to
         * 44. If offset is past the end, the results go at the end rather than at offset.
         */
        void updateTransactionList(RewardTransaction[] transactions, int offset){
            if (transactions == null){
                return;
            }
            for (int i=0;i<transactions.length;i++){
                if (i+offset<transactionList.size()) {
                    transactionList.set(i+offset,transactions[i]);
                } else {
                    transactionList.add(transactions[i]);
                }
            }
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reward_history_view, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A null row shows the loading text and blanks the other fields, so a recycled holder
            // keeps no stale values.
            RewardTransaction transactionItem = transactionList.get(position);
            TransactionViewHolder transactionHolder = (TransactionViewHolder) holder;
            if (transactionItem != null) {
                transactionHolder.time.setText(convertTime(transactionItem.transactionDate));
                // A money amount takes priority over points, and when both are zero the amount
                // field is cleared.
                if (transactionItem.amount != 0) {
                    transactionHolder.amount.setText(UIUtils.getPriceString(transactionItem.amount, Locale.CANADA));
                } else if (transactionItem.pointAmount != 0) {
                    transactionHolder.amount.setText(getString(R.string.rewards_x_points, transactionItem.pointAmount));
                } else {
                    transactionHolder.amount.setText(null);
                }
                transactionHolder.type.setText(transactionItem.name);
                transactionHolder.location.setText(transactionItem.storeName);
            }
            else {
                transactionHolder.time.setText(R.string.loading);
                transactionHolder.amount.setText("");
                transactionHolder.type.setText("");
                transactionHolder.location.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return transactionList.size();
        }
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView type;
        TextView amount;
        TextView location;

        TransactionViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.reward_transaction_time);
            type = view.findViewById(R.id.reward_transaction_type);
            amount = view.findViewById(R.id.reward_transaction_credit);
            location = view.findViewById(R.id.reward_transaction_location);
        }
    }

    private String convertTime(long time) {
        // Joda's DateTime(long) reads the value as milliseconds since the epoch in the default
        // time zone.
        DateTime mDate = new DateTime(time);
        return Utils.dateTimeToString(this, mDate);
    }

    /**
     * Back is routed through onFinish so that leaving always plays the slide-out animation.
     */
    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void onFinish() {
        this.finish();
        // Called after finish so the slide pair applies to this activity's exit transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

}

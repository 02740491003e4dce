/*
 * Lists the reward options a customer can redeem, either group-wide when no store id is passed or
 * for the one store currently held in SnappySingleton. Each load runs in two steps: it fetches the
 * options and shows them, and only when some exist it fetches the customer's rewards profile. That
 * profile supplies the points shown by the adapter and the rewardsREST handed on to the details
 * screen when an option is tapped. Loads run on every onStart and on each swipe refresh, and the
 * code that ends a load clears both the loading overlay and the swipe spinner.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.ui.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RedeemableItemsActivity extends SnappyActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Extra key for the store id; a missing or empty value selects the group-wide listing.
     */
    public static final String INTENT_STORE_ID = "storeId";

    private String storeId;
    SwipeRefreshLayout refreshLayout;

    private RecyclerView redeemableItemsList;
    private View noResult;
    RewardsRedeemOptionAdapter redeemableItemsAdapter;

    /**
     * Latest rewards profile; it stays null until a profile call succeeds and is passed as-is to
     * the details screen.
     */
    CustomerStoreRewardsREST rewardsREST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redeemable_items);
        ActionBar actionBar = getSupportActionBar();
        // The store id is read once here and decides which branch getRedeemableItems takes on
        // every later load.
        storeId = getIntent().getStringExtra(INTENT_STORE_ID);

        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar, false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_exit);

            View barView = actionBar.getCustomView();
            // Back closes the screen; the exit button of the shared bar layout is hidden below.
            barView.findViewById(R.id.action_bar_back).setOnClickListener(v -> {
                this.finish();
            });
            ((TextView)barView.findViewById(R.id.action_bar_title)).setText(R.string.rewards_redeemable_options);
            barView.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
        }

        noResult = findViewById(R.id.no_results);
        refreshLayout = findViewById(R.id.redeemable_items_refresh);
        refreshLayout.setOnRefreshListener(this);

        redeemableItemsList = findViewById(R.id.redeemable_items_list);
        redeemableItemsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Taps on adapter rows are routed to onRedeemOption.
        redeemableItemsAdapter = new RewardsRedeemOptionAdapter(this, this::onRedeemOption);
        redeemableItemsList.setAdapter(redeemableItemsAdapter);

        int topIndent = getResources().getDimensionPixelSize(R.dimen.small_padding);
        // Spacing comes from the small_padding dimension converted to pixels.
        SpaceItemDecoration topSpaceItemDecoration = new SpaceItemDecoration(topIndent, 1);
        redeemableItemsList.addItemDecoration(topSpaceItemDecoration);

    }

    /**
     * Null options are ignored. Online-redeemable options open the details screen with whatever
     * rewardsREST holds at tap time, which is still null if the profile call has not returned yet.
     * Others get a single-button dialog naming the reward.
     */
    private void onRedeemOption(StoreRewardOption storeRewardOption) {
        if (storeRewardOption == null) {
            return;
        }

        if (storeRewardOption.onlineRedeemable) {
            Intent intent = RedeemOptionDetailsActivity.getCreateIntent(this, storeRewardOption, rewardsREST, false);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            // Warning not online redeemable
            String message = getString(R.string.redeem_option_not_online_redeemable, storeRewardOption.rewardName);
            String title = getString(R.string.not_online_redeemable_title);
            String positiveBtn = getString(R.string.ok);
            DialogInterface.OnClickListener positiveListener = (dialogInterface, i) ->  dialogInterface.dismiss();

            UIUtils.showConfirmationWithoutCancel(this, title, message, positiveBtn, positiveListener);
        }
    }

    /**
     * Runs every time the screen becomes visible, so coming back from the details screen reloads
     * options and points.
     */
    @Override
    public void onStart() {
        super.onStart();
        showLoading();
        getRedeemableItems();
    }

    /**
     * Chooses the group path when storeId is empty and the store path otherwise. On both paths the
     * loading state stays up after the options arrive until the profile call answers.
     */
    private void getRedeemableItems() {
        if (Utils.isEmpty(storeId)) {
            // Global rewards
            SnappyRESTClient.getGroupRewardOptions(this, storeRewardOptions -> {
                // An empty result swaps the list for the no-results view and clears the adapter,
                // so rows from an earlier load do not linger.
                if (Utils.isEmpty(storeRewardOptions)) {
                    hideLoading();
                    refreshLayout.setRefreshing(false);
                    redeemableItemsList.setVisibility(View.GONE);
                    noResult.setVisibility(View.VISIBLE);

                    redeemableItemsAdapter.setData(new ArrayList<>());
                } else {
                    redeemableItemsList.setVisibility(View.VISIBLE);
                    noResult.setVisibility(View.GONE);

                    // The array is copied into a List because the adapter takes a List.
                    List<StoreRewardOption> data = new ArrayList<>();
                    Collections.addAll(data, storeRewardOptions);
                    redeemableItemsAdapter.setData(data);

                    // The profile is requested for the white-label group only after options exist,
                    // so an empty listing never shows points.
                    SnappyRESTClient.getCustomerRewardsProfileForAllStores(this,
                            Utils.getWhiteLabelGroupId(this),
                            new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
                                @Override
                                public void onSuccess(CustomerStoreRewardsREST[] customerStoreRewardsREST, Header[] headers, int statusCode) {
                                    hideLoading();
                                    refreshLayout.setRefreshing(false);
                                    // Only the first profile of the array is used. For a response
                                    // of three profiles, the points of index 0 are shown and that
                                    // profile becomes rewardsREST.
                                    if (customerStoreRewardsREST != null && customerStoreRewardsREST.length > 0) {
                                        rewardsREST = customerStoreRewardsREST[0];
                                        redeemableItemsAdapter.setCustomerPoints(customerStoreRewardsREST[0].points);
                                    }

                                }

                                @Override
                                public void onError(ErrorREST errorCode) {
                                    // A profile failure shows an error: the options stay listed but
                                    // without points, and rewardsREST keeps its earlier value,
                                    // possibly null.
                                    hideLoading();
                                    refreshLayout.setRefreshing(false);
                                    UIUtils.showToastError(RedeemableItemsActivity.this, errorCode, R.string.error_get_rewards);
                                }
                            });
                }

            }, errorCode -> {
                hideLoading();
                refreshLayout.setRefreshing(false);

                UIUtils.showToastError(this, errorCode, R.string.error_get_rewards);
            });
        } else {
            // Store mode needs the singleton store to be the one asked for. TextUtils.equals
            // compares nulls without throwing, so a store with no id never matches a non-empty
            // storeId.
            StoreREST store = SnappySingleton.getStore();
            if (store == null || !TextUtils.equals(store.getStoreId(), storeId)) {
                // The selected store does not match the requested store
                hideLoading();
                refreshLayout.setRefreshing(false);
                // A null error code is passed, so the toast relies on the error_get_rewards text.
                UIUtils.showToastError(this, null, R.string.error_get_rewards);
                return;
            }

            // The id passed here equals storeId, as checked above.
            StoreREST.getRewardOptions(this, store, store.getStoreId(), storeRewardOptions -> {
                if (Utils.isEmpty(storeRewardOptions)) {
                    hideLoading();
                    refreshLayout.setRefreshing(false);
                    redeemableItemsList.setVisibility(View.GONE);
                    noResult.setVisibility(View.VISIBLE);

                    redeemableItemsAdapter.setData(new ArrayList<>());
                } else {
                    redeemableItemsList.setVisibility(View.VISIBLE);
                    noResult.setVisibility(View.GONE);

                    redeemableItemsAdapter.setData(storeRewardOptions);

                    // Profile for this one store; a null response leaves points and rewardsREST as
                    // they were.
                    SnappyRESTClient.getCustomerRewardsProfileForStore(this, storeId, new SnappyRequestCallback<CustomerStoreRewardsREST>() {
                        @Override
                        public void onSuccess(CustomerStoreRewardsREST customerStoreRewardsREST, Header[] headers, int statusCode) {
                            hideLoading();
                            refreshLayout.setRefreshing(false);
                            if (customerStoreRewardsREST != null) {
                                rewardsREST = customerStoreRewardsREST;
                                redeemableItemsAdapter.setCustomerPoints(customerStoreRewardsREST.points);
                            }

                        }

                        @Override
                        public void onError(ErrorREST errorCode) {
                            hideLoading();
                            refreshLayout.setRefreshing(false);
                            UIUtils.showToastError(RedeemableItemsActivity.this, errorCode, R.string.error_get_rewards);
                        }
                    });
                }

            });
        }
    }

    /**
     * Swipe gesture: the loading overlay is shown in addition to the refresh spinner.
     */
    @Override
    public void onRefresh() {
        showLoading();
        getRedeemableItems();
    }
}

/*
 * Lists the customer's punch cards for one store, or for the white-label group when no store id is
 * passed, and lets the user open a card. onCreate wires the action bar, the pull-to-refresh layout
 * and a RecyclerView backed by PunchCardAdapter. onStart shows the loading indicator and fetches
 * the data, and onRefresh fetches again after a swipe. Both request callbacks stop the loading and
 * refresh indicators and switch between the list and the empty view. Taps from the adapter reach
 * onPunchCard, which opens the detail screen only for online-redeemable cards.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.os.Bundle;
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
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.ui.SpaceItemDecoration;

import java.util.ArrayList;

public class PunchCardsActivity extends SnappyActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra key for the store id; a missing or empty value selects the all-stores request.
     */
    public static final String INTENT_STORE_ID = "storeId";

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView punchCardsList;
    private View noResult;
    private PunchCardAdapter punchCardAdapter;
    private String storeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_punch_cards);

        ActionBar actionBar = getSupportActionBar();
        // Null when the extra is absent; getPunchCards treats that the same as an empty id.
        storeId = getIntent().getStringExtra(INTENT_STORE_ID);

        if (null != actionBar) {
            UIUtils.setActionBarStyles(this, actionBar, false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_back_exit);
            View view = actionBar.getCustomView();
            view.findViewById(R.id.action_bar_back).setOnClickListener(view1 -> finish());
            ((TextView) view.findViewById(R.id.action_bar_title)).setText(R.string.rewards_punch_cards);
            view.findViewById(R.id.action_bar_exit).setVisibility(View.GONE);
        }

        noResult = findViewById(R.id.no_results);
        refreshLayout = findViewById(R.id.punch_cards_refresh);
        refreshLayout.setOnRefreshListener(this);
        punchCardsList = findViewById(R.id.punch_cards_list);
        punchCardsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter reports taps through onPunchCard, passed as a method reference.
        punchCardAdapter = new PunchCardAdapter(this, this::onPunchCard);
        punchCardsList.setAdapter(punchCardAdapter);
        final SpaceItemDecoration spaceGridItemDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.small_padding), 1);
        punchCardsList.addItemDecoration(spaceGridItemDecoration);
    }

    /**
     * Nothing happens unless both the card and the signed-in user from SnappySingleton are
     * present.
     */
    private void onPunchCard(StorePunchCardREST punchCard) {
        UserREST user = SnappySingleton.getUser();
        if (null != punchCard && null != user) {
            if (punchCard.onlineRedeemable) {
                // The slide transition right after startActivity replaces the default animation
                // for this one transition.
                startActivity(PunchCardDetailsActivity.getCreateIntent(this, punchCard, user.getId(), false));
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            } else {
                // Cards that are not redeemable online get a dialog naming the card, with only an
                // OK button.
                UIUtils.showConfirmationWithoutCancel(this,
                        getString(R.string.not_online_redeemable_title),
                        getString(R.string.punch_card_not_online_redeemable, punchCard.name),
                        getString(R.string.ok),
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen, for example from the details screen,
        // reloads the list.
        showLoading();
        getPunchCards();
    }

    private void getPunchCards() {
        if (Utils.isEmpty(storeId)) {
            // With no store id, profiles for all stores in the white-label group are requested,
            // but only the first returned entry's punch cards are displayed.
            SnappyRESTClient.getCustomerRewardsProfileForAllStores(this, Utils.getWhiteLabelGroupId(this), new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
                @Override
                public void onSuccess(CustomerStoreRewardsREST[] response, Header[] headers, int statusCode) {
                    hideLoading();
                    refreshLayout.setRefreshing(false);
                    // A null or empty array, or a first entry without punch cards, shows the empty
                    // view and gives the adapter an empty list so stale rows disappear.
                    if (Utils.isEmpty(response) || Utils.isEmpty(response[0].punchCards)) {
                        punchCardsList.setVisibility(View.GONE);
                        noResult.setVisibility(View.VISIBLE);
                        punchCardAdapter.setData(new ArrayList<>());
                    } else {
                        punchCardsList.setVisibility(View.VISIBLE);
                        noResult.setVisibility(View.GONE);
                        punchCardAdapter.setData(response[0].punchCards);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    hideLoading();
                    refreshLayout.setRefreshing(false);
                    // On error the current list is left as it was and a toast reports the failure.
                    UIUtils.showToastError(PunchCardsActivity.this, errorREST, R.string.error_get_rewards);
                }
            });
        } else {
            SnappyRESTClient.getCustomerRewardsProfileForStore(this, storeId, new SnappyRequestCallback<CustomerStoreRewardsREST>() {
                @Override
                public void onSuccess(CustomerStoreRewardsREST response, Header[] headers, int statusCode) {
                    hideLoading();
                    refreshLayout.setRefreshing(false);
                    // A null response or one without punch cards is handled like the empty
                    // all-stores case.
                    if (null == response || Utils.isEmpty(response.punchCards)) {
                        punchCardsList.setVisibility(View.GONE);
                        noResult.setVisibility(View.VISIBLE);
                        punchCardAdapter.setData(new ArrayList<>());
                    } else {
                        punchCardsList.setVisibility(View.VISIBLE);
                        noResult.setVisibility(View.GONE);
                        punchCardAdapter.setData(response.punchCards);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    hideLoading();
                    refreshLayout.setRefreshing(false);
                    UIUtils.showToastError(PunchCardsActivity.this, errorREST, R.string.error_get_rewards);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Swipe refresh does not call showLoading and relies on the refresh layout's own spinner,
        // which both callbacks stop.
        getPunchCards();
    }
}

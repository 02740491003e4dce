/*
 * Shows the signed-in customer's rewards for the store held in SnappySingleton, or a login prompt
 * when there is no user. A refresh fetches the store's redeem options and the customer's rewards
 * profile in parallel and feeds both into RewardsContainerView. Refreshes happen on swipe, on
 * resume once the inherited isInitialized flag is set, and on return from the login screen.
 * currentItem keeps the last profile that loaded, so a later failed refresh leaves the shown data
 * in place. It also gates taps on redeem options. Selections reported by the container are routed
 * to coupon, punch card, redeem option, gift card and membership deposit screens.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;

import java.util.List;

public class RewardsActivity extends SnappyActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the login screen; onActivityResult matches on it to refresh after login.
     */
    private static final int REQUEST_LOGIN = 2;

    private View loginView;
    private RewardsContainerView successContainer;
    private TextView errorLabel;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Null until a profile first loads. updateRewards never resets it, so one success keeps the
     * container filled through later errors.
     */
    CustomerStoreRewardsREST currentItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        refreshLayout = findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            UIUtils.setActionBarStyles(this, actionBar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setCustomView(R.layout.action_bar_rewards_activity);

            View barView = actionBar.getCustomView();
            barView.findViewById(R.id.action_bar_back).setOnClickListener(v -> onFinish());
            barView.findViewById(R.id.rewards_history).setOnClickListener(v -> onHistory());
        }

        loginView = findViewById(R.id.rewards_logged_out);
        CircularImageView userImage = loginView.findViewById(R.id.imageView);
        // The placeholder user image is tinted with the primary color.
        userImage.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.new_primary_color), PorterDuff.Mode.SRC_IN));

        errorLabel = findViewById(R.id.rewards_no_store_label);
        successContainer = findViewById(R.id.rewards_container_view);

        TextView loginLabel = loginView.findViewById(R.id.account_login_title);
        loginLabel.setText(R.string.rewards_login_prompt);
        loginLabel.setVisibility(View.VISIBLE);

        Button accountLogin = loginView.findViewById(R.id.account_login);
        accountLogin.setOnClickListener(v -> {
            Intent intent = new Intent(this, SpeedLoginActivity.class);
            startActivityForResult(intent, REQUEST_LOGIN);
        });

        // The container's callbacks are forwarded to this activity's handlers, except a rewards
        // card tap, which opens its detail screen with the item under the "rewardsItem" extra.
        successContainer.setListener(new RewardsContainerView.RewardsContainerViewListener() {
            @Override
            public void onCouponSelected(StoreCouponREST item) {
                RewardsActivity.this.onCouponSelected(item);
            }

            @Override
            public void onPunchcardSelected(StorePunchCardREST item) {
                RewardsActivity.this.onPunchCard(item);
            }

            @Override
            public void onRewardsCardSelected(CustomerStoreRewardsREST item) {
                Intent intent = new Intent(RewardsActivity.this, RewardsStoreCardDetailActivity.class);
                intent.putExtra("rewardsItem", item);
                startActivity(intent);
            }

            @Override
            public void onRedeemOptionSelected(StoreRewardOption item) {
                RewardsActivity.this.onRedeemOptionSelected(item);
            }

            @Override
            public void onGiftCard() {
                RewardsActivity.this.onGiftCard();
            }

            @Override
            public void onMembershipDeposit() {
                RewardsActivity.this.onMembershipDeposit();
            }
        });

        // The container only gets a store that offers some reward type. Otherwise the
        // not-supported message is shown. With no store selected, neither branch runs.
        StoreREST store = SnappySingleton.getStore();
        if (store != null) {

            if (store.getFeatures().hasAnyTypeOfRewards()) {
                successContainer.setStore(store);
            } else {                                //show message that this store does NOT have rewards or coupons
                errorLabel.setVisibility(View.VISIBLE);
                errorLabel.setText(R.string.rewards_store_not_support);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes refresh with the loading overlay, but only after the inherited isInitialized
        // flag is set.
        if (isInitialized) {
            onRefresh(true);
        }
    }

    /**
     * The whole refresh layout, content included, is hidden behind the login prompt.
     */
    private void processNotLoggedIn() {

        refreshLayout.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // A swipe already shows its own spinner, so no extra loading overlay is requested.
        onRefresh(false);
    }

    /**
     * Checks the user first, then the store's reward features, then starts both requests.
     * showProgress only adds the loading overlay; the spinner and overlay are cleared by the
     * profile callbacks, not by the options request.
     */
    private void onRefresh(boolean showProgress) {
        // Ensure user is logged in
        UserREST user = SnappySingleton.getUser();
        if (user == null) {
            processNotLoggedIn();
            return;
        } else {
            loginView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }

        // The store is read again rather than kept, so a store change between refreshes is picked
        // up.
        StoreREST store = SnappySingleton.getStore();
        // Stores without any reward type skip loading, leaving the "not supported" message from
        // onCreate as the only content; a swipe's spinner is stopped here.
        if (store == null || !store.getFeatures().hasAnyTypeOfRewards()) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // The options result goes straight to the container and does not touch the loading state.
        StoreREST.getRewardOptions(this, store, store.getStoreId(), this::updateOptions);

        if (showProgress) {
            showLoading();
        }

        SnappyRESTClient.getCustomerRewardsProfileForStore(this, store.getStoreId(), new SnappyRequestCallback<CustomerStoreRewardsREST>() {
            @Override
            public void onSuccess(CustomerStoreRewardsREST currentItem, Header[] headers, int statusCode) {
                // Callbacks that arrive after the activity is no longer valid leave the views
                // alone.
                if (!UIUtils.isActivityStillValid(RewardsActivity.this)) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                hideLoading();
                updateRewards(currentItem);
            }

            @Override
            public void onError(ErrorREST errorCode) {
                if (!UIUtils.isActivityStillValid(RewardsActivity.this)) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                hideLoading();
                // A failure is handled as a null profile, so updateRewards keeps whatever loaded
                // before.
                updateRewards(null);
            }
        });
    }

    /**
     * Records membership for the current store, then updates the screen. A null profile shows the
     * error label only when nothing has ever loaded. A non-null one hides the label and replaces
     * the data. For example, if the first load succeeds and the second fails, currentItem and the
     * container keep the first result and the label stays hidden.
     */
    private void updateRewards(CustomerStoreRewardsREST currentItem) {
        UserREST user = SnappySingleton.getUser();
        StoreREST store = SnappySingleton.getStore();
        if (user != null && store != null && currentItem != null) {
            // The membership flag is only written for a real profile, with both user and store
            // present.
            user.setMemberAt(store.getStoreId(), currentItem.isMember);
        }

        if (currentItem == null) {
            if (this.currentItem == null) { //no rewards at all!
                errorLabel.setVisibility(View.VISIBLE);
                errorLabel.setText(R.string.error_get_rewards);
            }
        } else {
            errorLabel.setVisibility(View.GONE);
            successContainer.setVisibility(View.VISIBLE);
            this.currentItem = currentItem;
            successContainer.setData(currentItem);
        }
    }

    private void updateOptions(List<StoreRewardOption> options) {
        successContainer.setRedeemOptions(options);
    }

    private void onHistory() {
        StoreREST store = SnappySingleton.getStore();
        if (store == null) {
            return;
        }

        // The history screen gets the store id, name and rewards image as extras.
        Intent intent = new Intent(this, RewardsHistoryActivity.class);
        intent.putExtra("storeId", store.getStoreId());
        intent.putExtra("storeName", store.getName());
        intent.putExtra("storeImage", store.getRewardsImage());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        //if user are redirected from login
        if (requestCode == REQUEST_LOGIN) {
            onRefresh(true);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Coupons need a signed-in user with an id; without one the tap does nothing.
     */
    public void onCouponSelected(StoreCouponREST item) {
        if (item == null) {
            return;
        }

        UserREST user = SnappySingleton.getUser();
        if (user == null || user.getId() == null) {
            return;
        }

        Intent intent = CouponDetailsActivity.getCreateIntent(this, item, user.getId(), false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Online-redeemable cards open their details for the user's id. Others get a single-button
     * dialog naming the card. A missing user or user id ends the tap silently.
     */
    private void onPunchCard(StorePunchCardREST item) {
        if (item == null) {
            return;
        }

        // If redeemable
        if (item.onlineRedeemable) {
            // Open punch card detail
            UserREST user = SnappySingleton.getUser();
            if (user == null || user.getId() == null) {
                return;
            }

            Intent intent = PunchCardDetailsActivity.getCreateIntent(this, item, user.getId(), false);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        } else {
            // Show not online redeemable dialog
            String message = getString(R.string.punch_card_not_online_redeemable, item.name);
            String title = getString(R.string.not_online_redeemable_title);
            String positiveBtn = getString(R.string.ok);
            DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> {
                dialogInterface.dismiss();
            };

            UIUtils.showConfirmationWithoutCancel(this, title, message, positiveBtn, positiveListener);
        }
    }

    /**
     * Taps are ignored until a profile has loaded, since the details screen is built with
     * currentItem.
     */
    private void onRedeemOptionSelected(StoreRewardOption item) {
        if (item == null || currentItem == null) {
            return;
        }

        if (item.onlineRedeemable) {
            Intent intent = RedeemOptionDetailsActivity.getCreateIntent(this, item, currentItem, false);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            // Warning not online redeemable
            String message = getString(R.string.redeem_option_not_online_redeemable, item.rewardName);
            String title = getString(R.string.not_online_redeemable_title);
            String positiveBtn = getString(R.string.ok);
            DialogInterface.OnClickListener positiveListener = (dialogInterface, i) -> {
                dialogInterface.dismiss();
            };

            UIUtils.showConfirmationWithoutCancel(this, title, message, positiveBtn, positiveListener);
        }
    }

    /**
     * Gift card and membership deposit screens both need the current store id and do nothing
     * without a store.
     */
    private void onGiftCard() {
       // Open selfcare gift card screen
        StoreREST store = SnappySingleton.getStore();
        if (store == null)
            return;

        Intent intent = SelfcareGiftCardActivity.getCreateIntent(this, store.getStoreId(), false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void onMembershipDeposit() {
        // Open selfcare membership deposit screen
        StoreREST store = SnappySingleton.getStore();
        if (store == null)
            return;

        Intent intent = SelfcareMembershipDepositActivity.getCreateIntent(this, store.getStoreId(), false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

    }

    @Override
    public void onBackPressed() {
        // Hardware back uses the same reverse slide as the bar's back button.
        onFinish();
    }

    private void onFinish() {
        this.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
}

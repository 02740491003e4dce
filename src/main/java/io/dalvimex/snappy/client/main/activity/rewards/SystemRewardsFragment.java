/*
 * Runs the rewards tab, showing a login prompt, an empty-state label, one full rewards card, or a
 * snapping list of cards, depending on whether a user is signed in and how many store rewards the
 * server returns. Each refresh checks SnappySingleton.getUser; for a signed-in user it requests
 * the rewards profiles for all stores, plus group reward options in white-labeled apps, and
 * updateRewards and updateOptions then choose what to show. Taps from the single card and from
 * each list card come in through RewardsContainerViewListener and go to the same private handlers,
 * which open detail screens or show a not-redeemable dialog. currentItem remembers the one card
 * shown alone, so its callbacks know which store they act on.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.util.AppConstants;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemBaseTabFragment;
import io.dalvimex.snappy.client.main.view.CircularImageView;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.SnappyRequestCallback;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;
import io.dalvimex.snappy.util.ui.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemRewardsFragment extends SystemBaseTabFragment implements SwipeRefreshLayout.OnRefreshListener {
    private TextView noStoreLabel;
    private RecyclerView storeCardContainer;
    private View loginView;
    private RewardsItemAdapter itemAdapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Wrapper shown only when exactly one rewards item is returned; singleCardView inside it shows
     * that item.
     */
    private View singleCardViewSV;
    private RewardsContainerView singleCardView;
    /**
     * A PagerSnapHelper makes scrolling settle on one card at a time; it is attached once in
     * doViewCreate.
     */
    private final SnapHelper snapHelper = new PagerSnapHelper();

    /**
     * Set only when exactly one item is shown; it is null in the empty and multi-card states,
     * where each list card uses its own holder's item instead.
     */
    CustomerStoreRewardsREST currentItem = null;

    public static SystemRewardsFragment newInstance() {
        return new SystemRewardsFragment();
    }

    public SystemRewardsFragment() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View doViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_system_rewards, container, false);
        refreshLayout = rootView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);

        noStoreLabel = rootView.findViewById(R.id.rewards_no_store_label);
        storeCardContainer = rootView.findViewById(R.id.rewards_store_cards_container);
        singleCardViewSV = rootView.findViewById(R.id.single_card_view_sv);
        singleCardView = rootView.findViewById(R.id.single_card_view);
        // Store-bound actions such as redeem, gift card and membership deposit read currentItem
        // when tapped, so they act on whatever updateRewards last set.
        singleCardView.setListener(new RewardsContainerView.RewardsContainerViewListener() {
            @Override
            public void onCouponSelected(StoreCouponREST coupon) {
                SystemRewardsFragment.this.onCoupon(coupon);
            }

            @Override
            public void onPunchcardSelected(StorePunchCardREST punchcard) {
                SystemRewardsFragment.this.onPunchCard(punchcard);
            }

            @Override
            public void onRewardsCardSelected(CustomerStoreRewardsREST rewards) {
                SystemRewardsFragment.this.showCardDetails(rewards);
            }

            @Override
            public void onRedeemOptionSelected(StoreRewardOption option) {
                SystemRewardsFragment.this.onRedeemOption(option, currentItem);
            }

            @Override
            public void onGiftCard() {
                SystemRewardsFragment.this.onGiftCard(currentItem);
            }

            @Override
            public void onMembershipDeposit() {
                SystemRewardsFragment.this.onMembershipDeposit(currentItem);
            }
        });

        itemAdapter = new RewardsItemAdapter();
        storeCardContainer.setAdapter(itemAdapter);
        loginView = rootView.findViewById(R.id.rewards_logged_out);
        CircularImageView profileBtn = loginView.findViewById(R.id.imageView);
        // Tints the profile placeholder with the app's primary color using SRC_IN.
        profileBtn.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.new_primary_color), PorterDuff.Mode.SRC_IN));
        TextView loginLabel = loginView.findViewById(R.id.account_login_title);
        loginLabel.setText(R.string.rewards_login_prompt);
        loginLabel.setVisibility(View.VISIBLE);
        Button loginButton = loginView.findViewById(R.id.account_login);
        loginButton.setOnClickListener(view -> {
            // The login result comes back through onActivityResult under
            // INTENT_REQUEST_CODE_LOGIN, which triggers a refresh.
            startActivityForResult(new Intent(requireContext(), SpeedLoginActivity.class), AppConstants.INTENT_REQUEST_CODE_LOGIN);
        });

        snapHelper.attachToRecyclerView(storeCardContainer);

        SpaceItemDecoration decoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.small_padding), 0);
        storeCardContainer.addItemDecoration(decoration);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh touches the views built in doViewCreate, so it runs only once they exist.
        if (isViewInitialized) {
            onRefresh(true);
        }
    }

    @Override
    public void onSelected() {
        if (isViewInitialized) {
            onRefresh(true);
        }
    }

    @Override
    public void onRefresh() {
        // Swipe gesture path: the second argument is false, so showLoading is skipped while the
        // SwipeRefreshLayout spinner is already visible.
        onRefresh(true, false);
    }

    @Override
    public void onRefresh(boolean showDialog) {
        // Used by resume, tab selection and login; the second argument is true, so showLoading
        // runs before the request.
        onRefresh(showDialog, true);
    }

    private void processNotLoggedIn() {
        refreshLayout.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
    }

    /**
     * When no user is signed in, the spinner is stopped and only the login view is shown.
     * Otherwise the content is shown and the rewards request is sent; in white-labeled apps a
     * separate reward-options request is sent as well. The two answers are not ordered, so options
     * may arrive before or after the cards they apply to, and updateOptions pushes them into both
     * the single card and the adapter for that reason.
     */
    private void onRefresh(boolean showDialog, boolean onRefreshed) {
        if (SnappySingleton.getUser() == null) {
            refreshLayout.setRefreshing(false);
            processNotLoggedIn();
        }
        else {
            loginView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);

            if (getContext() != null && Utils.isWhiteLabeledApp(getContext())) {
                SnappyRESTClient.getGroupRewardOptions(getContext(), rewardOptions -> {
                    // A null answer or an error both become an empty list, so options from an
                    // earlier refresh are cleared instead of kept.
                    if (rewardOptions != null) {
                        List<StoreRewardOption> options = new ArrayList<>();
                        Collections.addAll(options, rewardOptions);
                        updateOptions(options);
                    }
                    else {
                        updateOptions(new ArrayList<>());
                    }
                }, error -> {
                    updateOptions(new ArrayList<>());
                });
            }

            if (onRefreshed) {
                showLoading();
            }

            // Both callbacks stop the spinner and the loading indicator, so neither stays on
            // screen whichever way the request ends.
            SnappyRESTClient.getCustomerRewardsProfileForAllStores(getContext(), Utils.getWhiteLabelGroupId(requireContext()), new SnappyRequestCallback<CustomerStoreRewardsREST[]>() {
                @Override
                public void onSuccess(CustomerStoreRewardsREST[] rewardsList, Header[] headers, int statusCode) {
                    refreshLayout.setRefreshing(false);
                    hideLoading();
                    updateRewards(rewardsList);
                }

                @Override
                public void onError(ErrorREST reason) {
                    refreshLayout.setRefreshing(false);
                    hideLoading();
                    // A 404 counts as having no rewards and shows the empty label; any other error
                    // only shows a toast and leaves the current display as it was.
                    if (reason.statusCode == 404) {
                        updateRewards(null);
                    }
                    else if (getContext() != null) {
                        UIUtils.showToastError(getContext(), reason, R.string.error_get_rewards);
                    }
                }
            });
        }
    }

    /**
     * Three states: a null or empty array shows the empty label, clears the adapter and resets
     * currentItem; exactly one item fills the single card and becomes currentItem; two or more
     * fill the list and reset currentItem. For example, three stores give three list cards and
     * currentItem null.
     */
    private void updateRewards(CustomerStoreRewardsREST[] items) {
        if (items == null || items.length <= 0) {
            storeCardContainer.setVisibility(View.GONE);
            singleCardViewSV.setVisibility(View.GONE);
            noStoreLabel.setVisibility(View.VISIBLE);
            itemAdapter.setData(null);
            currentItem = null;
        }
        else {
            noStoreLabel.setVisibility(View.GONE);
            if (items.length == 1) {
                storeCardContainer.setVisibility(View.GONE);
                singleCardViewSV.setVisibility(View.VISIBLE);
                singleCardView.setData(items[0]);
                singleCardView.showRewardsCard(true);
                // Without a white-label group the selfcare button visibility is left as it was.
                if (SnappySingleton.getInstance().whiteLabelGroup != null) {
                    singleCardView.setSelfcareButtonVisibility(SnappySingleton.getInstance().whiteLabelGroup.features);
                }
                currentItem = items[0];
            }
            else {
                storeCardContainer.setVisibility(View.VISIBLE);
                itemAdapter.setData(items);
                singleCardViewSV.setVisibility(View.GONE);
                currentItem = null;
            }
        }
    }

    private void updateOptions(List<StoreRewardOption> options) {
        // The single card gets the options directly, whether or not it is the view currently
        // shown.
        singleCardView.setRedeemOptions(options);
        // The adapter copies the list, and is then notified so cards already bound get the new
        // options.
        itemAdapter.setRedeemItems(options);
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Any result from the login screen, whatever its resultCode, causes a refresh, which
            // then picks the logged-in or logged-out view.
            case AppConstants.INTENT_REQUEST_CODE_LOGIN: {
                onRefresh(true);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The item goes into the Intent as a parcelable extra under INTENT_REWARDS_ITEM, which the
     * detail screen reads in onCreate.
     */
    private void showCardDetails(CustomerStoreRewardsREST item) {
        Intent intent = new Intent(getContext(), RewardsStoreCardDetailActivity.class);
        intent.putExtra(RewardsStoreCardDetailActivity.INTENT_REWARDS_ITEM, item);
        startActivity(intent);
    }

    /**
     * Ignored unless there is a coupon, an attached activity and a signed-in user with a non-null
     * id, because the coupon screen is created with that id.
     */
    private void onCoupon(StoreCouponREST coupon) {
        if (coupon == null || getActivity() == null) {
            return;
        }

        UserREST user = SnappySingleton.getUser();
        if (user == null || user.getId() == null) {
            return;
        }

        Intent intent = CouponDetailsActivity.getCreateIntent(getActivity(), coupon, user.getId(), false);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void onPunchCard(StorePunchCardREST punchcard) {
        if (punchcard == null || getActivity() == null) {
            return;
        }

        // Redeemable cards open their detail screen; any other card only shows a dialog naming it,
        // with a single OK button that closes it.
        if (punchcard.onlineRedeemable) {
            UserREST user = SnappySingleton.getUser();
            if (user == null) {
                return;
            }
            Intent intent = PunchCardDetailsActivity.getCreateIntent(getActivity(), punchcard, user.getId(), false);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        else {
            UIUtils.showConfirmationWithoutCancel(getActivity(), getString(R.string.not_online_redeemable_title),
                    getString(R.string.punch_card_not_online_redeemable, punchcard.name), getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        }
    }

    /**
     * rewardsStore is passed through to the detail screen unchanged; an option that is not
     * redeemable online only gets a dialog naming the reward.
     */
    private void onRedeemOption(StoreRewardOption option, CustomerStoreRewardsREST rewardsStore) {
        if (option == null || getActivity() == null) {
            return;
        }

        if (option.onlineRedeemable) {
            Intent intent = RedeemOptionDetailsActivity.getCreateIntent(getActivity(), option, rewardsStore, false);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        else {
            UIUtils.showConfirmationWithoutCancel(getActivity(), getString(R.string.not_online_redeemable_title),
                    getString(R.string.redeem_option_not_online_redeemable, option.rewardName), getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        }
    }

    /**
     * Needs both an attached activity and a store, since only the store id is passed on; the same
     * check is used by onMembershipDeposit.
     */
    private void onGiftCard(CustomerStoreRewardsREST rewardStore) {
        if (getActivity() == null || rewardStore == null) {
            return;
        }

        Intent intent = SelfcareGiftCardActivity.getCreateIntent(getActivity(), rewardStore.storeId, true);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    private void onMembershipDeposit(CustomerStoreRewardsREST rewardStore) {
        if (getActivity() == null || rewardStore == null) {
            return;
        }

        Intent intent = SelfcareMembershipDepositActivity.getCreateIntent(getActivity(), rewardStore.storeId, true);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Each holder is its own listener: taps go to the same fragment handlers as the single card,
     * but store-bound actions receive the holder's bound item rather than currentItem, so every
     * list card acts on its own store.
     */
    private class RewardsViewHolder extends RecyclerView.ViewHolder implements RewardsContainerView.RewardsContainerViewListener {
        RewardsContainerView containerView;
        CustomerStoreRewardsREST item;

        RewardsViewHolder(View view) {
            super(view);
            containerView = view.findViewById(R.id.rewards_container_view);
            containerView.setListener(this);
            // The rewards card section is switched on once at creation and stays on when the
            // holder is rebound.
            containerView.showRewardsCard(true);
        }

        void setItem(CustomerStoreRewardsREST item) {
            // Stored so the store-bound callbacks below act on the item this holder currently
            // shows.
            this.item = item;
            containerView.setData(item);
            if (SnappySingleton.getInstance().whiteLabelGroup != null) {
                containerView.setSelfcareButtonVisibility(SnappySingleton.getInstance().whiteLabelGroup.features);
            }
        }

        void setRedeemItems(List<StoreRewardOption> items) {
            containerView.setRedeemOptions(items);
        }

        @Override
        public void onCouponSelected(StoreCouponREST coupon) {
            SystemRewardsFragment.this.onCoupon(coupon);
        }

        @Override
        public void onPunchcardSelected(StorePunchCardREST punchcard) {
            SystemRewardsFragment.this.onPunchCard(punchcard);
        }

        @Override
        public void onRewardsCardSelected(CustomerStoreRewardsREST rewards) {
            SystemRewardsFragment.this.showCardDetails(rewards);
        }

        @Override
        public void onRedeemOptionSelected(StoreRewardOption option) {
            SystemRewardsFragment.this.onRedeemOption(option, item);
        }

        @Override
        public void onGiftCard() {
            SystemRewardsFragment.this.onGiftCard(item);
        }

        @Override
        public void onMembershipDeposit() {
            SystemRewardsFragment.this.onMembershipDeposit(item);
        }
    }

    /**
     * Holds its own copies of the card items and the reward options. setData notifies the
     * RecyclerView itself; setRedeemItems does not, so updateOptions notifies after calling it.
     */
    private class RewardsItemAdapter extends RecyclerView.Adapter<RewardsViewHolder> {
        private List<CustomerStoreRewardsREST> mData = new ArrayList<>();
        private List<StoreRewardOption> rewardOptions = new ArrayList<>();

        RewardsItemAdapter() {
        }

        /**
         * A null array just empties the list, which is how updateRewards clears it in the empty
         * state.
         */
        public void setData(CustomerStoreRewardsREST[] data) {
            mData.clear();
            if (data != null) {
                Collections.addAll(mData, data);
            }
            notifyDataSetChanged();
        }

        public void setRedeemItems(List<StoreRewardOption> items) {
            rewardOptions.clear();
            if (items != null) {
                rewardOptions.addAll(items);
            }
        }

        @Override
        public RewardsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_rewards_preview, parent, false);
            return new RewardsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RewardsViewHolder holder, int position) {
            holder.setItem(mData.get(position));
            // Every bind applies both the card and the current options, so a notify after
            // setRedeemItems refreshes the options on cards already on screen.
            holder.setRedeemItems(rewardOptions);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}

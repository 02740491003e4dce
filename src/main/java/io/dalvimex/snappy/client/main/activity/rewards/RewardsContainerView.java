/*
 * Stacks the rewards card, a coupon list, a punch-card list, a redeem-option list and two
 * self-service buttons, and routes every click from them to one RewardsContainerViewListener. init
 * hides every section except the coupon list. setStore or showRewardsCard reveals the card, and
 * the store feature flags in setStore or setSelfcareButtonVisibility reveal the buttons. setData
 * pushes one reward record into the card, coupons, punch cards and option adapter, while
 * setRedeemOptions supplies the option list on its own. Any click that arrives before setListener
 * is dropped.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreFeatures;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ui.SpaceItemDecoration;

import java.util.List;

public class RewardsContainerView extends LinearLayout implements CouponListView.CouponListViewListener {
	
	/**
	 * Implemented by the host. Each selection made inside this view is forwarded to exactly one of
	 * these methods.
	 */
	public interface RewardsContainerViewListener {
		void onCouponSelected(StoreCouponREST coupon);
		void onRewardsCardSelected(CustomerStoreRewardsREST rewards);
		void onPunchcardSelected(StorePunchCardREST punchCard);
		void onRedeemOptionSelected(StoreRewardOption item);
		void onGiftCard();
		void onMembershipDeposit();
	}
	
	private RewardsCardView storeCard;
	private RewardsRedeemOptionAdapter itemAdapter;
	/**
	 * The record from the last setData call. The card's click handler reads it, so a tap before
	 * any data arrives, or after setData(null), does nothing.
	 */
	private CustomerStoreRewardsREST rewardsItem;
	private RewardsContainerViewListener listener;
	private CouponListView couponContainer;
	private PunchCardAdapter punchardAdapter;
	private View punchCardContainer;
	private View optionsContainer;
	private MaterialButton giftCardButton;
	private MaterialButton membershipDepositButton;


	public RewardsContainerView(Context context) {
		super(context);
		init(context);
	}

	public RewardsContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RewardsContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_rewards_container, this);
		setOrientation(LinearLayout.VERTICAL);
		
		storeCard = findViewById(R.id.rewards_store_card);
		storeCard.setOnClickListener(v -> {
			if (listener != null && rewardsItem != null) {
				listener.onRewardsCardSelected(rewardsItem);
			}
		});
		// The card starts hidden. setData never changes its visibility; only setStore and
		// showRewardsCard do.
		storeCard.setVisibility(View.GONE);
		
		giftCardButton = findViewById(R.id.rewards_gift_card_button);
		giftCardButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onGiftCard();
			}
		});

		membershipDepositButton = findViewById(R.id.rewards_membership_deposit_button);
		membershipDepositButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onMembershipDeposit();
			}
		});

		optionsContainer = findViewById(R.id.rewards_redeemable_options_container);
		RecyclerView optionsView = findViewById(R.id.rewards_redeemable_options_view);
		optionsView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		itemAdapter = new RewardsRedeemOptionAdapter(context,  this::onRedeemOption);
		optionsView.setAdapter(itemAdapter);
		// One decoration instance, spaced by small_padding, is added to both the option list and
		// the punch-card list.
		SpaceItemDecoration spaceItems = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.small_padding), RecyclerView.VERTICAL);
		optionsView.addItemDecoration(spaceItems);
		optionsContainer.setVisibility(View.GONE);

		couponContainer = findViewById(R.id.rewards_coupon_container);
		// Coupon taps come back through onCouponSelected on this view and are passed on to the
		// listener.
		couponContainer.setListener(this);
		punchCardContainer = findViewById(R.id.rewards_punch_card_container);
		RecyclerView punchCardView = findViewById(R.id.rewards_punch_card_view);
		punchCardView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		// The method references given to both adapters route item taps through onPunchCard and
		// onRedeemOption, which drop them when no listener is set.
		punchardAdapter = new PunchCardAdapter(context, this::onPunchCard);
		punchCardView.setAdapter(punchardAdapter);
		punchCardView.addItemDecoration(spaceItems);
		punchCardContainer.setVisibility(View.GONE);
	}

	@Override
	public void onCouponSelected(StoreCouponREST coupon) {
		if (listener != null)
			listener.onCouponSelected(coupon);
	}

	public void onPunchCard(StorePunchCardREST punchCard) {
		if (listener != null)
			listener.onPunchcardSelected(punchCard);
	}

	public void onRedeemOption(StoreRewardOption option) {
		if (listener != null)
			listener.onRedeemOptionSelected(option);
	}

	public void setListener(RewardsContainerViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * A null reward clears the coupons and hides the punch cards, but the card keeps whatever it
	 * last displayed and the option adapter keeps its previous points.
	 */
	public void setData(CustomerStoreRewardsREST reward) {
		this.rewardsItem = reward;
		if (reward == null) {
			couponContainer.setData(null);
			punchCardContainer.setVisibility(View.GONE);
		}
		else {
			storeCard.setRewards(reward);
			couponContainer.setData(reward.coupons);
			if (reward.punchCards != null && !reward.punchCards.isEmpty()) {
				punchCardContainer.setVisibility(View.VISIBLE);
				punchardAdapter.setData(reward.punchCards);
			}
			else {
				punchCardContainer.setVisibility(View.GONE);
			}
			// Passes the customer's points to the option adapter. setRedeemOptions supplies the
			// options themselves, so the two calls can arrive in either order.
			itemAdapter.setCustomerPoints(reward.points);
		}
	}
	
	public void showRewardsCard(boolean show) {
		storeCard.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * store.getFeatures() is not null-checked. The card shows when the store supports guest
	 * rewards or membership. The two buttons follow the same rules as setSelfcareButtonVisibility.
	 */
	public void setStore(StoreREST store) {
		if (store.getFeatures().guestRewardsSupported || store.getFeatures().membershipSupported) {
			storeCard.setVisibility(View.VISIBLE);
		}
		else {
			storeCard.setVisibility(View.GONE);
		}
		if (store.getFeatures().selfcareGiftcardSupported) {
			giftCardButton.setVisibility(View.VISIBLE);
		}
		else {
			giftCardButton.setVisibility(View.GONE);
		}

		if (store.getFeatures().selfcareMembershipDepositSupported) {
			membershipDepositButton.setVisibility(View.VISIBLE);
		}
		else {
			membershipDepositButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes a StoreFeatures directly and toggles only the two buttons, leaving the card's
	 * visibility as it is.
	 */
	public void setSelfcareButtonVisibility(StoreFeatures features) {
		if (features.selfcareGiftcardSupported) {
			giftCardButton.setVisibility(View.VISIBLE);
		}
		else {
			giftCardButton.setVisibility(View.GONE);
		}

		if (features.selfcareMembershipDepositSupported) {
			membershipDepositButton.setVisibility(View.VISIBLE);
		}
		else {
			membershipDepositButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty list hides the section but leaves the adapter's earlier data in place.
	 */
	public void setRedeemOptions(List<StoreRewardOption> options) {
		if (options == null || options.isEmpty()) {
			optionsContainer.setVisibility(View.GONE);
		}
		else {
			optionsContainer.setVisibility(View.VISIBLE);
			itemAdapter.setData(options);
		}
	}
}

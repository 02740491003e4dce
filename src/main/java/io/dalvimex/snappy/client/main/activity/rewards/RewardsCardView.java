/*
 * Shows one customer's rewards summary for a store as a rounded card. init inflates the card
 * layout and caches its child views. setRewards then fills those views from a
 * CustomerStoreRewardsREST, using the reward's feature flags to choose the logo and header images,
 * the points or punch-card count, the membership balance and the tier progress bar.
 * getRoundedGenericIcon builds a rounded fallback logo once and keeps it in a static field that
 * every card shares. setRewards relies on the views that init looked up, so it can only run after
 * construction.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reward.CustomerStoreRewardsREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.RoundedRectCornerImageView;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

public class RewardsCardView extends CardView {
	/**
	 * Static and built lazily from whichever Context first reaches getRoundedGenericIcon; later
	 * calls on any card reuse it, so the bitmap is decoded once per process.
	 */
	private static Drawable roundedIcon;
	TextView storeName;
	TextView tier;
	TextView tierProgressLabel;
	TextView memberStatus;
	ProgressBar tierProgress;
	View pointsContainer;
	TextView pointsBalance;
	View balanceContainer;
	TextView memberBalance;
	RoundedRectCornerImageView logoImage;
	ImageView headerImage;
	View divider;

	public RewardsCardView(Context context) {
		super(context);
		init(context);
	}

	public RewardsCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RewardsCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Every constructor calls this. It inflates view_rewards_card into this card, so each
	 * findViewById below searches that layout. The corner radius comes from the same dimension
	 * resource the generic icon uses.
	 */
	private void init(Context context) {
		inflate(context, R.layout.view_rewards_card,  this);
		setRadius(context.getResources().getDimension(R.dimen.rewards_card_radius));
		
		headerImage = findViewById(R.id.rewards_header_image);
		logoImage = findViewById(R.id.rewards_store_logo);
		tier = findViewById(R.id.rewards_tier);
		storeName = findViewById(R.id.rewards_store_name);
		memberStatus = findViewById(R.id.rewards_member_status);
		tierProgressLabel = findViewById(R.id.rewards_progress_label);
		tierProgress = findViewById(R.id.rewards_progress);
		pointsBalance = findViewById(R.id.rewards_points_balance);
		pointsContainer = findViewById(R.id.rewards_points_container);
		balanceContainer = findViewById(R.id.rewards_membership_balance_container);
		memberBalance = findViewById(R.id.rewards_membership_balance);
		divider = findViewById(R.id.rewards_divider);
		tierProgress.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.rewards_progress));

	}
	
	/**
	 * Neither reward nor reward.features is null-checked, so both must be non-null. With no logo
	 * URL the shared rounded icon is used; with a URL, s_icon is the loader's fallback.
	 */
	public void setRewards(CustomerStoreRewardsREST reward) {
		if (TextUtils.isEmpty(reward.rewardsLogoUrl)) {
			logoImage.setImageDrawable(getRoundedGenericIcon(getContext()));
		}
		else {
			ImageLoader.loadImage(getContext(), logoImage, reward.rewardsLogoUrl, R.drawable.s_icon);
		}
		// White-labeled apps always get the bundled background and no logo. Otherwise a card image
		// URL replaces the background and hides the logo, and without one the bundled background
		// shows with the logo on top.
		if (Utils.isWhiteLabeledApp(getContext())) {
			headerImage.setImageResource(R.drawable.rewards_card_bg);
			logoImage.setVisibility(View.GONE);
		}
		else {
			if (TextUtils.isEmpty(reward.rewardsCardUrl)) {
				headerImage.setImageResource(R.drawable.rewards_card_bg);
				logoImage.setVisibility(View.VISIBLE);
			}
			else {
				ImageLoader.loadImage(getContext(), headerImage, reward.rewardsCardUrl, R.drawable.rewards_card_bg);
				logoImage.setVisibility(View.GONE);
			}
		}
		
		tier.setText(reward.tierString);
		storeName.setText(reward.storeName);
		memberStatus.setVisibility(reward.isMember ? View.VISIBLE : View.GONE);

		// The divider separates the points row from the balance row, so it appears only when both
		// are shown: either points flag is set and a membership balance exists.
		if ((reward.features.guestRewardsSupported || reward.features.rewardsPunchCardSupported) && reward.features.hasMembershipBalance()) {
			divider.setVisibility(View.VISIBLE);
		}
		else {
			divider.setVisibility(View.GONE);
		}

		// Guest points win when both flags are set. For punch cards only the first card is shown
		// as earned over redeemCount; for example, earned 3 and redeemCount 10 display "3 / 10",
		// and a null or empty list displays "0".
		if (reward.features.guestRewardsSupported) {
			pointsBalance.setText(Integer.toString(reward.points));
			pointsContainer.setVisibility(View.VISIBLE);
		}
		else if (reward.features.rewardsPunchCardSupported){
			pointsContainer.setVisibility(View.VISIBLE);
			if (reward.punchCards == null || reward.punchCards.size() <= 0) {
				pointsBalance.setText("0");
			}
			else {
				pointsBalance.setText(Integer.toString(reward.punchCards.get(0).earned) + " / " + Integer.toString(reward.punchCards.get(0).redeemCount));
			}
		}
		else {
			pointsContainer.setVisibility(View.GONE);
		}

		if (reward.features.hasMembershipBalance()) {
			balanceContainer.setVisibility(View.VISIBLE);
			memberBalance.setText(UIUtils.getPriceString(reward.balance, Locale.CANADA));
		}
		else {
			balanceContainer.setVisibility(View.GONE);
		}

		// Visibility follows membershipSupported only; the progress section below ignores this
		// flag and depends on tierString and spendToNextLevel.
		if (reward.features.membershipSupported) {
			tier.setVisibility(View.VISIBLE);
			tier.setText(reward.tierString);
		}
		else {
			tier.setVisibility(View.GONE);
		}
		// Three cases, all needing a non-empty tierString. Zero left to spend shows a full bar out
		// of 100 with the maximum-level label. A positive amount shows progress toward the next
		// tier. A negative amount, or an empty tierString, hides both views.
		if (reward.spendToNextLevel == 0 && !TextUtils.isEmpty(reward.tierString)) {
			// already at max level
			tierProgressLabel.setVisibility(View.VISIBLE);
			tierProgress.setVisibility(View.VISIBLE);

			tierProgress.setMax(100);
			// The animated setProgress overload exists only from API 24, so older devices set the
			// value without animation.
			if (Build.VERSION.SDK_INT >= 24)
				tierProgress.setProgress(100, true);
			else
				tierProgress.setProgress(100);
			tierProgressLabel.setText(R.string.rewards_maximum_level);
		}
		else if (reward.spendToNextLevel > 0 && !TextUtils.isEmpty(reward.tierString)){
			tierProgressLabel.setVisibility(View.VISIBLE);
			tierProgress.setVisibility(View.VISIBLE);

			// Amounts are scaled by 100 so cents survive as int progress, and the cast truncates
			// any remainder. Example: totalSpending 42.50 toward a next-level total of 100.00
			// gives progress 4250 of max 10000, and the label shows both amounts as
			// Canadian-locale prices.
			tierProgress.setMax((int)(reward.getToNextLevelTotal() * 100));
			if (Build.VERSION.SDK_INT >= 24)
				tierProgress.setProgress((int)(reward.totalSpending * 100), true);
			else
				tierProgress.setProgress((int)(reward.totalSpending * 100));
			tierProgressLabel.setText(getContext().getString(R.string.rewards_progress_label, UIUtils.getPriceString(reward.totalSpending, Locale.CANADA),
					UIUtils.getPriceString(reward.getToNextLevelTotal(), Locale.CANADA)));
		}
		else {
			tierProgressLabel.setVisibility(View.GONE);
			tierProgress.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Decodes s_icon and rounds its corners with the rewards card radius, converted to pixels, on
	 * the first call only; every later call returns the same cached Drawable whatever Context it
	 * is given.
	 */
	public static Drawable getRoundedGenericIcon(Context context) {
		if (roundedIcon == null) {
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.s_icon);
			RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), icon);
			roundedDrawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.rewards_card_radius));
			roundedIcon = roundedDrawable;
		}
		return roundedIcon;
	}

}

/*
 * Renders a coupon row from one of three sources: a store coupon, a lottery coupon, or a coupon
 * already attached to an order. Each setter fills the icon, name, description and eligibility
 * texts and installs a click handler, while showDetails separately toggles the description's
 * visibility. Clicks go to the optional CouponViewListener, except for an ineligible store coupon,
 * which shows an error dialog instead. Only the order-coupon setter fills the nested order item
 * container; the others hide it.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.coupon.StoreCouponREST;
import io.dalvimex.snappy.client.model.order.OrderCouponItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.StoreEligibilityRuleResult;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

public class CouponView extends ConstraintLayout {
    private ImageView itemIcon;
    private TextView itemName;
    private TextView itemDetails;
    private TextView itemEligibility;
    private TextView itemIneligibility;
    private boolean showDetails = false;
    /**
     * Set only by the two-argument constructor and only passed on to the nested OrderItemView.
     */
    private boolean isHistory = false;
    private LinearLayout orderItemContainer;
    /**
     * Can be null. Click handlers read it when the click happens, so a listener set after a setter
     * still receives clicks.
     */
    private CouponViewListener listener;

    public interface CouponViewListener {
        void onCouponSelected(Object couponObject);
    }

    public CouponView(Context context) {
        super(context);
        init(context);
    }

    public CouponView(Context context, boolean isHistory) {
        super(context);
        this.isHistory = isHistory;
        init(context);
    }

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CouponView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the row layout into this view and caches its children. Every constructor calls it,
     * so the setters can rely on these fields being assigned.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_coupon_item, this);

        itemIcon = findViewById(R.id.coupon_icon);
        itemName = findViewById(R.id.coupon_name);
        itemDetails = findViewById(R.id.coupon_details);
        itemEligibility = findViewById(R.id.coupon_eligibility);
        itemIneligibility = findViewById(R.id.coupon_ineligibility);
        orderItemContainer = findViewById(R.id.order_item_container);
    }

    public void setListener(CouponViewListener listener) {
        this.listener = listener;
    }

    /**
     * The name's line limit is lifted whether the flag is true or false; only the description's
     * visibility depends on it.
     */
    public void showDetails(boolean showDetails) {
        this.showDetails = showDetails;

        itemName.setMaxLines(Integer.MAX_VALUE);
        if (this.showDetails) {
            itemDetails.setVisibility(View.VISIBLE);
        } else {
            itemDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Joins rule descriptions one per line, each followed by a newline, so rules "A" and "B" give
     * "A\nB\n". The eligibility text is shown even when it is empty. Eligible coupons get a green
     * name and notify the listener; ineligible ones get a red name and an error dialog. Each call
     * replaces the click handler, so a reused view rebinds correctly.
     */
    public void setData(final StoreCouponREST coupon) {
        if (!TextUtils.isEmpty(coupon.imageUrl)) {
            ImageLoader.loadImage(getContext(), itemIcon, coupon.imageUrl, 0);
        } else {
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(coupon.name);
        itemDetails.setText(coupon.description);

        final StringBuilder eligibility = new StringBuilder();
        for (String description : coupon.getRuleDescriptions()) {
            eligibility.append(description).append('\n');
        }

        final boolean isEligible = coupon.isEligible();

        itemEligibility.setText(eligibility.toString());
        itemEligibility.setVisibility(View.VISIBLE);
        itemIneligibility.setVisibility(View.GONE);

        if (isEligible) {
            itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));
            setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onCouponSelected(coupon);
                }
            });
        } else {
            itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            setOnClickListener((v) -> {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.error_coupon_use)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.dismiss())
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            });
        }

        orderItemContainer.setVisibility(View.GONE);
    }

    /**
     * Prefers imageURL over imageUrl, which are separate fields. Both eligibility texts are
     * hidden, and the row is always green and clickable whatever the coupon's eligibility.
     */
    public void setLotteryCouponData(final StoreCouponREST coupon) {
        if (!TextUtils.isEmpty(coupon.imageURL)) {
            ImageLoader.loadImage(getContext(), itemIcon, coupon.imageURL, 0);
        } else if (!TextUtils.isEmpty(coupon.imageUrl)) {
            ImageLoader.loadImage(getContext(), itemIcon, coupon.imageUrl, 0);
        } else {
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(coupon.name);
        itemDetails.setText(coupon.description);
        itemEligibility.setVisibility(View.GONE);
        itemIneligibility.setVisibility(View.GONE);

        itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));
        setOnClickListener((v) -> {
            if (listener != null) {
                listener.onCouponSelected(coupon);
            }
        });

        orderItemContainer.setVisibility(View.GONE);
    }

    /**
     * Sorts rule results into two texts, skipping empty descriptions. Eligible results appear only
     * when showRuleDescriptionIfEligible is set, while ineligible ones always appear. Example:
     * (eligible, shown, "Min 10"), (eligible, not shown, "Weekdays"), (not eligible, "Pickup
     * only") gives eligibility "Min 10\n" and ineligibility "Pickup only\n".
     */
    public void setData(final OrderCouponItem coupon, OrderREST.ORDER_TYPE orderType) {
        if (!TextUtils.isEmpty(coupon.imageUrl)) {
            ImageLoader.loadImage(getContext(), itemIcon, coupon.imageUrl, 0);
        } else {
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(coupon.name);
        itemDetails.setText(coupon.description);

        StringBuilder eligibility = new StringBuilder();
        StringBuilder ineligibility = new StringBuilder();

        if (coupon.ruleResult != null) {
            for (StoreEligibilityRuleResult ruleResult : coupon.ruleResult.ruleResults) {
                if (TextUtils.isEmpty(ruleResult.description)) {
                    continue;
                }
                if (ruleResult.isEligible && ruleResult.showRuleDescriptionIfEligible) {
                    eligibility.append(ruleResult.description).append('\n');
                } else if (!ruleResult.isEligible) {
                    ineligibility.append(ruleResult.description).append('\n');
                }
            }
        }

        // An empty text hides its view, so a coupon without rule results shows neither line.
        if (eligibility.length() == 0) {
            itemEligibility.setVisibility(View.GONE);
        } else {
            itemEligibility.setVisibility(View.VISIBLE);
            itemEligibility.setText(eligibility.toString());
        }

        if (ineligibility.length() == 0) {
            itemIneligibility.setVisibility(View.GONE);
        } else {
            itemIneligibility.setVisibility(View.VISIBLE);
            itemIneligibility.setText(ineligibility.toString());
        }

        // Always green and clickable. The listener receives the OrderCouponItem here rather than a
        // StoreCouponREST, so it has to check the Object's type.
        itemName.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));
        setOnClickListener((v) -> {
            if (listener != null) {
                listener.onCouponSelected(coupon);
            }
        });

        // Cleared first so rebinding a reused row does not stack a second OrderItemView.
        orderItemContainer.removeAllViews();

        // The nested item is shown only when the configured item has child items. Its locale comes
        // from the current store's locale string, or the device default when no store is set.
        if (coupon.orderItem != null && !coupon.orderItem.getChildItemList().isEmpty()) {
            orderItemContainer.setVisibility(View.VISIBLE);
            StoreREST store = SnappySingleton.getStore();
            Locale locale;
            if (store != null) {
                locale = Utils.getLocaleFromString(store.locale);
            } else {
                locale = Locale.getDefault();
            }
            OrderItemView view = new OrderItemView(getContext(), isHistory);
            view.setData(coupon.orderItem, null, locale, false, orderType);
            orderItemContainer.addView(view);
        } else {
            orderItemContainer.setVisibility(View.GONE);
        }
    }
}

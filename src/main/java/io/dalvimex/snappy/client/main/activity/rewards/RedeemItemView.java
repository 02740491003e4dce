/*
 * Shows one rewards row, either a reward option the user can buy with points or an item already
 * redeemed in an order. init inflates the layout and caches the child views. The first setData
 * overload binds a StoreRewardOption, colours its point cost against the user's balance and, if a
 * listener is set, passes taps on. The second overload binds an OrderRedemptionItem, shows a
 * quantity badge and, when the order item has child items, embeds an OrderItemView formatted with
 * the current store's locale. The isHistory flag is set only through its own constructor and is
 * passed on to that OrderItemView.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.view.OrderItemView;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.order.OrderRedemptionItem;
import io.dalvimex.snappy.client.model.reward.StoreRewardOption;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

public class RedeemItemView extends ConstraintLayout {

    private ImageView icon;
    private TextView storeName;
    private TextView qty;
    private TextView points;
    private LinearLayout orderItemContainer;

    private RedeemItemViewListener listener;
    private StoreRewardOption rewardOption;
    /**
     * Used only for the embedded OrderItemView; stays false unless the constructor taking the flag
     * is used.
     */
    private boolean isHistory = false;

    public RedeemItemView(Context context) {
        super(context);
        init(context);
    }

    public RedeemItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RedeemItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RedeemItemView(Context context, boolean isHistory) {
        super(context);
        this.isHistory = isHistory;
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_rewards_option_item, this);
        icon = findViewById(R.id.rewards_option_item_icon);
        storeName = findViewById(R.id.rewards_option_item_name);
        points = findViewById(R.id.rewards_option_item_cost);
        qty = findViewById(R.id.rewards_option_qty);
        orderItemContainer = findViewById(R.id.order_item_container);
    }

    public void setListener(RedeemItemViewListener listener) {
        this.listener = listener;
    }

    public void setData(final StoreRewardOption rewardOption, final Integer userPoints) {
        this.rewardOption = rewardOption;

        // The icon stays hidden in both cases; the image is still loaded into it.
        if (!TextUtils.isEmpty(rewardOption.imageURL)) {
            icon.setVisibility(GONE);
            ImageLoader.loadImage(getContext(), icon, rewardOption.imageURL, 0);
        } else {
            icon.setVisibility(GONE);
            icon.setImageDrawable(null);
        }

        points.setText(getContext().getString(R.string.rewards_x_points, rewardOption.redeemPoints));
        // A null userPoints leaves the cost green; otherwise it turns red only when the cost
        // exceeds the balance, so 500 against 300 is red while 300 against 300 is green.
        if (null != userPoints && rewardOption.redeemPoints > userPoints) {
            points.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeError));
        } else {
            points.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));
        }
        storeName.setText(rewardOption.rewardName);

        // The handler is attached only when a listener was set before this call; the inner check
        // covers the listener being cleared afterwards.
        if (null != listener) {
            setOnClickListener(v -> {
                if (null != listener) {
                    listener.onRedeemItemSelected(rewardOption);
                }
            });
        }
        // Reward options never show embedded order items, so the container is hidden here.
        orderItemContainer.setVisibility(GONE);
    }

    public StoreRewardOption getData() {
        return rewardOption;
    }

    /**
     * Leaves rewardOption unchanged and installs no click handler, so getData returns any option
     * bound earlier.
     */
    public void setData(OrderRedemptionItem redemptionItem, OrderREST.ORDER_TYPE orderType) {
        if (!TextUtils.isEmpty(redemptionItem.imageUrl)) {
            icon.setVisibility(GONE);
            ImageLoader.loadImage(getContext(), icon, redemptionItem.imageUrl, 0);
        } else {
            icon.setVisibility(GONE);
            icon.setImageDrawable(null);
        }

        points.setText(getContext().getString(R.string.rewards_x_points, redemptionItem.redeemPoints));
        points.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));
        storeName.setText(redemptionItem.name);
        // Earlier embedded views are removed first so that rebinding a reused view does not stack
        // OrderItemViews.
        orderItemContainer.removeAllViews();
        // The badge appears only for two or more: qty 3 shows x3, while qty 1 or less hides it.
        if (redemptionItem.qty > 1) {
            qty.setVisibility(VISIBLE);
            qty.setText("x" + redemptionItem.qty);
        } else {
            qty.setVisibility(GONE);
        }
        // The order item is embedded only when it exists and has child items; otherwise the
        // container is hidden.
        if (null != redemptionItem.orderItem && !redemptionItem.orderItem.getChildItemList().isEmpty()) {
            orderItemContainer.setVisibility(VISIBLE);
            StoreREST store = SnappySingleton.getStore();
            // The device locale is the fallback when SnappySingleton has no store; otherwise the
            // store's locale string is converted.
            Locale locale = Locale.getDefault();
            if (null != store) {
                locale = Utils.getLocaleFromString(store.locale);
            }
            OrderItemView orderItemView = new OrderItemView(getContext(), isHistory);
            orderItemView.setData(redemptionItem.orderItem, null, locale, false, orderType);
            orderItemContainer.addView(orderItemView);
        } else {
            orderItemContainer.setVisibility(GONE);
        }
    }

    public interface RedeemItemViewListener {
        void onRedeemItemSelected(Object item);
    }
}

/*
 * init inflates the layout once and caches the six child views. setOrder fills them all from one
 * order and keeps that order so getOrder can return it to the code handling taps. The card sets no
 * click listener of its own; setClickable lets it take taps, and the owner attaches the listener.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * A clickable card that previews one past order: store image and name, order number, date, total
 * and status.
 */
public class OrderPreviewCard extends CardView {

    private ImageView storeImage;
    private TextView storeName;
    private TextView orderId;
    private TextView orderDate;
    private TextView orderTotal;
    private TextView orderStatus;

    private OrderHistoryREST order;

    public OrderPreviewCard(Context context) {
        super(context);
        init(context);
    }

    public OrderPreviewCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderPreviewCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_order_preview_card, this);
        // Makes CardView add its shadow padding on every API level, so the card has the same size
        // on old and new versions.
        setUseCompatPadding(true);
        setClickable(true);

        storeImage = findViewById(R.id.order_preview_store_image);
        storeName = findViewById(R.id.order_preview_store_name);
        orderId = findViewById(R.id.order_preview_order_id);
        orderDate = findViewById(R.id.order_preview_date);
        orderTotal = findViewById(R.id.order_preview_total);
        orderStatus = findViewById(R.id.order_preview_status);
    }

    /**
     * The order must not be null, since its fields are read directly.
     */
    public void setOrder(OrderHistoryREST order) {
        this.order = order;

        // A null or empty image URL shows the restaurant_40 placeholder directly; otherwise the
        // loader is given the same placeholder.
        if (!TextUtils.isEmpty(order.storeImage)) {
            ImageLoader.loadImage(getContext(), storeImage, order.storeImage, R.drawable.restaurant_40);
        } else {
            storeImage.setImageResource(R.drawable.restaurant_40);
        }
        storeName.setText(order.storeName);
        // The display id, not orderId, fills the your_order_id string.
        orderId.setText(getContext().getString(R.string.your_order_id, order.displayId));
        // A createTime of 0 or less is treated as unknown and leaves the date blank.
        orderDate.setText(order.createTime > 0 ? Utils.dateTimeToString(getContext(), new DateTime(order.createTime)) : "");
        // The total uses the device's default locale, not a store locale.
        orderTotal.setText(UIUtils.getPriceString(order.totalAmount, Locale.getDefault()));
        orderStatus.setText(order.orderStatus);
    }

    public OrderHistoryREST getOrder() {
        return order;
    }
}

package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.util.AttributeSet;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.OrderHistoryREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

/**
 * A titled section that previews the user's latest order, for one store when a store id is set,
 * otherwise across all stores. It is hidden when there is no user or no order.
 */
public class OrderHistoryTitledView extends TitledView {
    private Context context;
    private OrderPreviewCard orderPreviewCard;
    private String storeId;

    public OrderHistoryTitledView(Context context) {
        super(context);
        init(context);
    }

    public OrderHistoryTitledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderHistoryTitledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        orderPreviewCard = new OrderPreviewCard(context);
        // The card is clickable, so its taps are passed on as content taps.
        orderPreviewCard.setOnClickListener(v -> notifyContentClicked());
        setUpSection(R.string.past_orders, R.color.new_primary_color, orderPreviewCard);
        // The latest order is the only one previewed; view all opens the full history.
        viewAllBtn.setVisibility(VISIBLE);
        setVisibility(GONE);
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void refreshView() {
        if (SnappySingleton.getUser() == null || context == null) {
            setVisibility(GONE);
            return;
        }

        SnappyRESTClient.getLatestUserOrderHistory(context, storeId, (order, headers, statusCode) -> {
            updateViewImpl(order);
        }, error -> updateViewImpl(null));
    }

    public OrderHistoryREST getData() {
        return orderPreviewCard.getOrder();
    }

    private void updateViewImpl(OrderHistoryREST order) {
        if (order == null || order.orderId == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        orderPreviewCard.setOrder(order);
    }
}

/*
 * Renders one cart or order-history item as a row of name, quantity, price, special-request and
 * error texts, then appends nested rows for child items and attribute values into a vertical
 * container. setData follows one of two paths. A relation item shows its name and, optionally, one
 * group price, and hands pricing to its children. A plain item resolves its own price, falling
 * back to menu prices, and appends both child rows and attribute rows. Child rows are new
 * instances of this view, bound recursively with isSubItem set and no menu item, so they use
 * smaller text and get no menu-price fallback.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.order.OrderItemAttributeValue;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.List;
import java.util.Locale;

public class OrderItemView extends ConstraintLayout {
    private LinearLayout childContainer;
    private TextView name;
    private TextView quantity;
    private TextView price;
    private TextView specialRequest;
    private TextView errors;
    /**
     * Set only through the two-argument constructor. Child rows built by addSubItems use the
     * one-argument constructor, so they never show a special request.
     */
    private boolean isHistory = false;

    private OrderItem data;
    private OrderREST.ORDER_TYPE orderType;

    public OrderItemView(Context context) {
        super(context);
        init(context);
    }

    public OrderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public OrderItemView(Context context, boolean isHistory) {
        super(context);
        this.isHistory = isHistory;
        init(context);
    }

    /**
     * Every constructor calls this, so each text field and the container are looked up once from
     * the inflated layout before setData runs.
     */
    private void init(Context context) {
        inflate(context, R.layout.shopping_cart_order_item, this);
        childContainer = findViewById(R.id.child_container);
        name = findViewById(R.id.item_name);
        quantity = findViewById(R.id.item_qty);
        price = findViewById(R.id.item_price);
        specialRequest = findViewById(R.id.item_special_request);
        errors = findViewById(R.id.item_errors);
    }

    /**
     * Passes a null price override, so a plain item shows its own resolved price.
     */
    public void setData(OrderItem data, MenuItem item, Locale locale,
                        boolean isSubItem, OrderREST.ORDER_TYPE orderType) {
        setData(data, item, locale, isSubItem, null, orderType);
    }

    /**
     * data must be non-null; item may be null. priceOverride affects only the plain-item branch;
     * the relation branch ignores it and computes its own override for its children.
     */
    public void setData(OrderItem data, MenuItem item, Locale locale, boolean isSubItem,
                        Double priceOverride, OrderREST.ORDER_TYPE orderType) {
        this.data = data;
        // Clearing first stops a rebound view from stacking child and attribute rows from earlier
        // data under the new item.
        childContainer.removeAllViews();

        if (this.data.isRelation()) {
            name.setText(this.data.getName());
            quantity.setVisibility(GONE);
            Double unitPriceOverride = null;
            // Example: a relation with one child shows no header price, and that child displays
            // the relation price. With three children, the header shows the relation price once
            // and each child shows its own price.
            if (this.data.useRelationPrice) {
                double price = data.getPrice();
                // If relation only have one child item, use price as the child item price, and
                // don't need to set child price
                if (this.data.getChildItemList().size() == 1) {
                    unitPriceOverride = price;
                    this.price.setVisibility(GONE);
                } else {
                    this.price.setText(UIUtils.getPriceString(price, locale));
                    this.price.setVisibility(VISIBLE);
                }
            } else {
                // Without a relation price, the header shows nothing and each child row shows the
                // price it resolves for itself.
                this.price.setVisibility(GONE);
            }
            // The override is non-null only in the single-child case and is applied to every child
            // passed here.
            addSubItems(getContext(), data, childContainer, locale, unitPriceOverride, orderType);
        } else {
            String nameString = data.getName();
            // An empty order-item name falls back to the menu item's name when a menu item was
            // supplied.
            if (TextUtils.isEmpty(nameString) && item != null) {
                nameString = item.name;
            }
            name.setText(nameString);
            // Quantity appears only above 1. For example, 3 gives "X 3", while 1 or 0 hides the
            // field.
            if (data.getQuantity() > 1) {
                quantity.setText("X " + data.getQuantity());
                quantity.setVisibility(VISIBLE);
            } else {
                quantity.setVisibility(GONE);
            }

            double priceValue;
            if (Utils.isEmpty(data.childItemList))
                priceValue = data.getPrice();
            else
                priceValue = data.getItemPrice();
            // Fall back to the menu price when the order item carries none
            if (priceValue == 0 && item != null) {
                // Index 1 is preferred when non-null, then index 0. If both are null, the price
                // stays 0 and is still displayed.
                Double[] itemPrice = item.getPrice(Utils.isMember(getContext()), orderType);
                if (itemPrice[1] != null) {
                    priceValue = itemPrice[1];
                } else if (itemPrice[0] != null) {
                    priceValue = itemPrice[0];
                }
            }

            // Plain items always show a price, even when it resolves to 0. An explicit override
            // takes precedence over the resolved value.
            price.setVisibility(VISIBLE);
            if (priceOverride != null) {
                price.setText(UIUtils.getPriceString(priceOverride, locale));
            } else {
                price.setText(UIUtils.getPriceString(priceValue, locale));
            }
            if (isSubItem) {
                // getDimension already returns pixels, so the size is applied in pixel units to
                // avoid scaling it a second time.
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getContext().getResources()
                        .getDimension(R.dimen.cart_order_sub_item_font_size)));
                price.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getContext().getResources()
                        .getDimension(R.dimen.cart_order_sub_item_font_size)));
            }
            addSubItems(getContext(), data, childContainer, locale, null, orderType);
            addItemAttributes(getContext(), data, childContainer, item, locale, orderType);
        }
        // The special request appears only in history mode with non-empty text; in every other
        // case it is hidden.
        if (isHistory && !TextUtils.isEmpty(data.getSpecialRequest())) {
            specialRequest.setVisibility(VISIBLE);
            specialRequest.setText(getContext().getString(R.string.order_item_special_request,
                    data.getSpecialRequest()));
        }
        else {
            specialRequest.setVisibility(GONE);
        }
        List<ErrorREST> errorList = data.getErrors();
        if (errorList != null && !errorList.isEmpty()) {
            errors.setVisibility(VISIBLE);
            StringBuilder errorMessages = new StringBuilder();
            // Messages are joined with newlines and no trailing newline. For example, two errors
            // "A" and "B" give "A\nB".
            for (int i = 0; i < errorList.size(); i++) {
                errorMessages.append(errorList.get(i).getMessage());
                if (i != errorList.size() - 1)
                    errorMessages.append('\n');
            }
            errors.setText(errorMessages.toString());
        }
        else {
            errors.setVisibility(GONE);
        }
    }

    /**
     * Each child gets a fresh row bound with isSubItem true and a null menu item. Nesting repeats
     * as deep as the child lists go, and every row is added full-width and wrap-content.
     */
    private static void addSubItems(Context context, OrderItem data, LinearLayout parent,
                                    Locale locale, Double unitPOrceOverride, OrderREST.ORDER_TYPE orderType) {
        List<OrderItem> subItems = data.getChildItemList();
        if (!Utils.isEmpty(subItems)) {
            OrderItemView view;
            for (OrderItem item : subItems) {
                view = new OrderItemView(context);
                view.setData(item, null, locale, true, unitPOrceOverride, orderType);
                parent.addView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Adds one row per attribute value, not per attribute. The matching menu attribute is looked
     * up by code only to supply a fallback price.
     */
    private static void addItemAttributes(Context context, OrderItem data,
                                          LinearLayout parent, MenuItem item, Locale locale,
                                          OrderREST.ORDER_TYPE orderType) {
        List<OrderItemAttribute> attrs = data.getItemAttributeList();
        if (!Utils.isEmpty(attrs)) {
            LinearLayout view;
            TextView attrNameView, attrPriceView;
            for (OrderItemAttribute attr : attrs) {
                MenuAttribute attribute = item == null ? null : item.getAttributeByCode(attr.code);
                for (OrderItemAttributeValue attrValue : attr.attrValueList) {
                    view = (LinearLayout) inflate(context,
                            R.layout.shopping_cart_order_item_attribute, null);

                    attrNameView = view.findViewById(R.id.shopping_cart_order_item_attribute);
                    String name = attrValue.getName();
                    // A quantity above 1 prefixes the name. For example, qty 2 and "Cheese" give
                    // "2 x Cheese".
                    if (attrValue.qty > 1 )
                        name = attrValue.qty + " x " + name;
                    attrNameView.setText(name);

                    attrPriceView = view.findViewById(R.id.shopping_cart_order_item_attribute_price);
                    double price = attrValue.getPrice();
                    
                    MenuAttributeValue attrVal = attribute == null ? null :
                            attribute.getAttributeValueByCode(attrValue.getCode());

                    // Fall back to the menu price when the attribute value carries none
                    if (price == 0 && attrVal != null) {
                        // Same preference as for items: index 1, then index 0. A null array leaves
                        // the price at 0.
                        Double[] itemPrice = attrVal.getPrice(Utils.isMember(context), orderType);
                        if (itemPrice != null) {
                            if (itemPrice[1] != null) {
                                price = itemPrice[1];
                            } else if (itemPrice[0] != null) {
                                price = itemPrice[0];
                            }
                        }
                    }

                    // A price is always written, including 0, so every attribute row carries a
                    // price column.
                    attrPriceView.setText(UIUtils.getPriceString(price, locale));

                    parent.addView(view, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }
}

/*
 * Renders one menu attribute of an order item as a titled group of toggle buttons and keeps the
 * item's chosen values in step with what the user picks. The constructor builds a button per menu
 * value, then restores the earlier choice from the OrderItemAttribute, rebuilding its
 * attrValueList and the running cardinality count. After that, the toggle-group callbacks and the
 * per-button quantity steppers change attrValueList and cardinality together, and each change ends
 * in validate. validate compares cardinality with the attribute's minimum and maximum, sets or
 * clears error, refreshes the indicator and button limits, and reports the result to the listener
 * if one is set.
 */
package io.dalvimex.snappy.client.main.activity.itemconfiguration;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.view.AddRemoveItemView;
import io.dalvimex.snappy.client.model.menu.MenuAttribute;
import io.dalvimex.snappy.client.model.menu.MenuAttributeValue;
import io.dalvimex.snappy.client.model.order.OrderItemAttribute;
import io.dalvimex.snappy.client.model.order.OrderItemAttributeValue;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.util.SnappyToggleButton;
import io.dalvimex.snappy.util.SnappyToggleGroup;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AttributeContainerView extends LinearLayout implements SnappyToggleGroup.SnappyToggleGroupListener<MenuAttributeValue> {

    interface AttributeContainerViewListener {
        void onValidate(String error);
    }

    /**
     * Running total of chosen units across the attribute. Quantity values add their qty, and plain
     * buttons add one each. validate compares it with the attribute's minimum and maximum.
     */
    int cardinality = 0;
    /**
     * Holds the last validation message, or null when the selection is within bounds;
     * updateRequiredIndicator shows it.
     */
    String error;
    MenuAttribute attribute;
    OrderItemAttribute itemAttribute;
    AttributeContainerViewListener listener;
    TextView requiredIndicator;
    final List<SnappyToggleButton<MenuAttributeValue>> buttonList;

    public AttributeContainerView(Context context, MenuAttribute attribute, OrderItemAttribute itemAttribute, OrderREST.ORDER_TYPE contextOrderType) {
        super(context);

        // attribute must be assigned before getTitle runs two lines below, since the title is
        // built from it.
        this.attribute = attribute;
        this.itemAttribute = itemAttribute;
        inflate(getContext(), R.layout.order_configuration_option_set, this);
        TextView label = (TextView) findViewById(R.id.order_configuration_option_set_label);
        label.setText(getTitle());

        requiredIndicator = (TextView) findViewById(R.id.required_indicator);
        if (attribute.isMandatory())
            requiredIndicator.setVisibility(VISIBLE);
        else {
            requiredIndicator.setText(context.getString(R.string.attention));
            requiredIndicator.setVisibility(INVISIBLE);
        }

        LinearLayout buttonGroup = (LinearLayout) findViewById(R.id.order_configuration_option_set_group);

        buttonList = new ArrayList<>();
        for (int i = 0; i < attribute.values.length; ++i) {
            MenuAttributeValue menuAttributeValue = attribute.values[i];

            CharSequence displayName = menuAttributeValue.value;

            // Only priceable attributes show a suffix. Out of stock wins over price, and a null
            // price is shown as a zero price. The price depends on membership and on the order
            // type passed in.
            if (attribute.priceable) {
                Double[] price = menuAttributeValue.getPrice(Utils.isMember(context), contextOrderType);

                if (menuAttributeValue.outOfStock)
                    displayName = displayName + " - " + getContext().getString(R.string.sold_out);
                else if (price == null)
                    displayName = UIUtils.getFormattedPriceString(displayName + " - ", new Double[]{0.0, null});
                else
                    displayName = UIUtils.getFormattedPriceString(displayName + " - ", price);
            }

            SnappyToggleButton<MenuAttributeValue> toggleButton = new SnappyToggleButton<>(getContext(),
                    displayName,
                    menuAttributeValue.tags,
                    menuAttributeValue.isMultiple(),
                    !attribute.isSelectExactlyOne(),
                    menuAttributeValue.outOfStock);

            toggleButton.setData(menuAttributeValue);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // getDimension returns pixels as a float; the cast truncates it, and the same margin
            // goes on all four sides.
            int margin = (int) getResources().getDimension(R.dimen.padding);
            layoutParams.setMargins(margin, margin, margin, margin);

            buttonGroup.addView(toggleButton, layoutParams);
            buttonList.add(toggleButton);
        }

        // The group and its listener are set up before the restore loop, because that loop clicks
        // buttons with callOnClick.
        SnappyToggleGroup<MenuAttributeValue> toggleGroup = new SnappyToggleGroup<>(attribute.isMultiple(), buttonList);
        toggleGroup.setListener(this);

        List<OrderItemAttributeValue> orderAttributeValues = new ArrayList<OrderItemAttributeValue>();
        for (final SnappyToggleButton<MenuAttributeValue> b : buttonList) {
            MenuAttributeValue menuData = b.getData();

            if (menuData == null)
                continue;

            OrderItemAttributeValue orderAttrValue = itemAttribute.getAttributeValueByCode(menuData.code);

            // Quantity values keep their own object. A value missing from the order starts at the
            // value's minCardinality and is kept only if that is above zero and the value is in
            // stock. For example, min 1 gives qty 1, kept, and cardinality rises by 1.
            if (menuData.isMultiple()) {
                if (orderAttrValue == null) {
                    orderAttrValue = new OrderItemAttributeValue(menuData);
                    orderAttrValue.qty = menuData.minCardinality;
                    if (orderAttrValue.qty > 0 && !menuData.outOfStock)
                        orderAttributeValues.add(orderAttrValue);
                } else {
                    if (!menuData.outOfStock)
                        orderAttributeValues.add(orderAttrValue);
                }

                b.setMultiplierMinCount(menuData.minCardinality);
                b.setMultiplierMaxCount(menuData.maxCardinality, attribute.maxCardinality);
                // Set from orderAttrValue even when it was not kept, so a new value with min 0
                // shows a count of 0.
                b.setMultiplierCount(orderAttrValue.qty);

                if (!menuData.outOfStock)
                    cardinality += orderAttrValue.qty;

                // The listeners share this same object with attrValueList, so qty changes made
                // here appear in the order item directly.
                final OrderItemAttributeValue finalOrderAttrValue = orderAttrValue;
                b.setMultiplierListener(new AddRemoveItemView.AddRemoveItemListener() {
                    @Override
                    public void onAdd(AddRemoveItemView addRemoveItemView) {
                        finalOrderAttrValue.qty++;
                        addRemoveItemView.setCount(finalOrderAttrValue.qty);

                        // A value at qty 0 is not in the list, so it is added on the step from 0
                        // to 1 and removed again on the step back to 0 in onRemove.
                        if (finalOrderAttrValue.qty == 1)
                            itemAttribute.attrValueList.add(finalOrderAttrValue);

                        cardinality++;
                        validate();
                    }

                    @Override
                    public void onRemove(AddRemoveItemView addRemoveItemView) {
                        finalOrderAttrValue.qty--;
                        addRemoveItemView.setCount(finalOrderAttrValue.qty);

                        if (finalOrderAttrValue.qty == 0)
                            itemAttribute.attrValueList.remove(finalOrderAttrValue);

                        cardinality--;
                        validate();
                    }
                });
            } else {
                // select option with quantity > 0
                if (orderAttrValue != null && orderAttrValue.qty > 0) {
                    if (!menuData.outOfStock) {
                        b.callOnClick();
                        orderAttributeValues.add(orderAttrValue);
                    }
                } else { // select option by default
                    if (attribute.isMandatory()) {
                        // Default picks apply only to mandatory attributes and only while the list
                        // is empty. An earlier click in this loop can fill the list, since
                        // single-select clicks add a value in onButtonSelected. The button is
                        // clicked even when out of stock, but the value is kept only when in
                        // stock.
                        if (menuData.selected && itemAttribute.attrValueList.isEmpty()) {
                            b.callOnClick();
                            if (!menuData.outOfStock)
                                orderAttributeValues.add(orderAttrValue != null ? orderAttrValue : new OrderItemAttributeValue(menuData));
                        }
                    }
                }
            }
        }

        // Replaces whatever the clicks above added with the rebuilt list. Stored values matching
        // no button, or out of stock, are dropped; the cardinality the clicks produced stays.
        itemAttribute.attrValueList.clear();
        itemAttribute.attrValueList.addAll(orderAttributeValues);

        // listener is not set by the constructor, so this first validate only updates the
        // indicator and button limits.
        validate();
    }

    @Override
    public void onButtonSelected(SnappyToggleButton<MenuAttributeValue> snappyToggleButton) {
        MenuAttributeValue data = snappyToggleButton.getData();

        if (data == null)
            return;

        // Multi-select reuses a stored value with the same code before adding a new one, and
        // counts one more unit. Single-select replaces the whole list with the new value.
        if (attribute.isMultiple()) {
            OrderItemAttributeValue orderAttrValue = itemAttribute.getAttributeValueByCode(data.code);
            if (orderAttrValue == null) {
                orderAttrValue = new OrderItemAttributeValue(data);
                itemAttribute.attrValueList.add(orderAttrValue);
            }

            ++cardinality;
        } else {
            itemAttribute.attrValueList.clear();
            itemAttribute.attrValueList.add(new OrderItemAttributeValue(data));
            cardinality = 1; // single select: only one value can be chosen
        }

        validate();
    }

    @Override
    public void onButtonDeselected(SnappyToggleButton<MenuAttributeValue> snappyToggleButton) {
        MenuAttributeValue data = snappyToggleButton.getData();

        if (data == null)
            return;

        // Removes the value by code and counts one unit fewer, for single-select and multi-select
        // alike.
        itemAttribute.removeAttributeByCode(data.code);
        --cardinality;

        validate();
    }

    private void updateRequiredIndicator() {
        // An error shows its message on the error color and returns early. Otherwise the text goes
        // back to required for mandatory attributes, or is hidden otherwise, on the ok color.
        if (error != null) {
            requiredIndicator.setVisibility(View.VISIBLE);
            requiredIndicator.setText(error);
            requiredIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeError));
            return;
        } else {
            if (attribute.isMandatory()) {
                requiredIndicator.setText(getContext().getString(R.string.required));
                requiredIndicator.setVisibility(View.VISIBLE);
            } else {
                requiredIndicator.setText(getContext().getString(R.string.attention));
                requiredIndicator.setVisibility(View.INVISIBLE);
            }

            requiredIndicator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ok_color));
        }
    }

    public void validate() {
        // Minimum check first. Min 1 uses the plain required text; otherwise the shortfall is
        // reported. For example, min 3 with cardinality 1 gives failCount 2.
        if (attribute.minCardinality > 0 && cardinality < attribute.minCardinality) {
            if (attribute.minCardinality == 1)
                error = getContext().getString(R.string.required);
            else {
                int failCount = attribute.minCardinality - cardinality;
                error = getContext().getString(R.string.order_item_attribute_min_not_met, failCount);
            }

            updateButtons();
            updateRequiredIndicator();
            if (listener != null)
                listener.onValidate(error);

            return;
        } else if (attribute.maxCardinality > 0) {
            updateButtons();

            int remaining = attribute.maxCardinality - cardinality;
            if (remaining < 0) {
                error = getContext().getString(R.string.order_item_attribute_max_exceeded, -remaining);

                updateRequiredIndicator();
                if (listener != null)
                    listener.onValidate(error);

                return;
            }
        }

        // Reached when the minimum is met and the max is either unset or not exceeded; the
        // listener then receives null.
        error = null;

        updateRequiredIndicator();

        if (listener != null)
            listener.onValidate(null);
    }

    /**
     * For quantity buttons, the per-button cap is its current count plus what remains overall. For
     * example, a count of 1 with 2 remaining allows up to 3. A maxCardinality of 0 or less means no limit
     * for plain multi-select buttons. For quantity buttons, -1 still goes into the arithmetic
     * unchanged.
     */
    private void updateButtons() {
        int remaining = attribute.maxCardinality - cardinality;

        // Buttons that are neither quantity buttons nor part of a multi-select attribute are left
        // unchanged.
        for (SnappyToggleButton<MenuAttributeValue> button : buttonList) {
            if (button.isMultiple())
                button.setMultiplierMaxCount(button.getData().maxCardinality, button.getMultiplierCount() + remaining);
            else if (attribute.isMultiple()) {
                if (attribute.maxCardinality <= 0)
                    button.setCanSelect(true);
                else {
                    // For example, max 3 with cardinality 3 gives remaining 0, so every plain
                    // multi-select button gets setCanSelect(false).
                    button.setCanSelect(remaining > 0);
                }
            }
        }
    }

    private Spannable getTitle() {
        Spannable titleSpan;
        String config = null;

        // A description always wins. Otherwise only multi-select attributes get a hint: exact when
        // min equals max, a range or a minimum when min is above 0, and unlimited or up to when it
        // is not. Single-select shows the name only.
        if (!TextUtils.isEmpty(attribute.description)) {
            config = attribute.description;
        } else if (attribute.minCardinality > 0 && attribute.isMultiple()) {
            if (attribute.minCardinality == attribute.maxCardinality) {
                config = String.format(getContext().getString(R.string.order_config_select_exact), attribute.minCardinality);
            } else if (attribute.maxCardinality > 0) {
                config = String.format(getContext().getString(R.string.order_config_select_range), attribute.minCardinality, attribute.maxCardinality);
            } else {
                config = String.format(getContext().getString(R.string.order_config_select_minimum), attribute.minCardinality);
            }
        } else if (attribute.isMultiple()) {
            if (attribute.maxCardinality <= 0) {
                config = getContext().getString(R.string.order_config_select_unlimited);
            } else {
                config = String.format(getContext().getString(R.string.order_config_select_up_to), attribute.maxCardinality);
            }
        }

        if (config == null) {
            titleSpan = new SpannableString(attribute.name);
            titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemePrimary)), 0, attribute.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            String txt = attribute.name + " - " + config;
            titleSpan = new SpannableString(txt);
            titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemePrimary)), 0, attribute.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The gray span starts after the name plus the three characters of " - ". For example,
            // name "Size" has length 4, so the config starts at index 7.
            titleSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeLightGray)), attribute.name.length() + 3, txt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return titleSpan;
    }
}

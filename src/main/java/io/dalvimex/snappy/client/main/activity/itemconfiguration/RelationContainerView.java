/*
 * Builds the choice list for one instance of a configurable relation on an order item, and writes
 * the chosen item into that order item's child list. The constructor adds one toggle button per
 * relation item code that maps to a store item, groups the buttons, marks any earlier choice saved
 * at instanceIndex as selected, then validates. The selection callbacks add, replace or remove a
 * child OrderItem with quantity 1 and keep its code in selectedItemCode. Each path that changes
 * the choice ends in validate, which updates the indicator and passes the error to the listener.
 * instanceIndex picks which slot of the shared child list this view prefers to edit.
 */
package io.dalvimex.snappy.client.main.activity.itemconfiguration;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.menu.ConfigurableRelation;
import io.dalvimex.snappy.client.model.menu.MenuItem;
import io.dalvimex.snappy.client.model.order.OrderItem;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.util.SnappyToggleButton;
import io.dalvimex.snappy.util.SnappyToggleGroup;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a set of items, with price
 */
public class RelationContainerView extends LinearLayout
        implements SnappyToggleGroup.SnappyToggleGroupListener<MenuItem> {
    ConfigurableRelation relation;
    OrderItem itemRelation;
    boolean mandatory;
    String langCode;
    /**
     * Position this view prefers in the order item's child list; getTitle also shows it, plus one,
     * as the instance number.
     */
    int instanceIndex;
    /**
     * Text of the current validation failure, or null when valid; validate sets it and
     * updateRequiredIndicator reads it.
     */
    String error;

    TextView requiredIndicator;

    /**
     * Told the error, or null, at the end of each validate run when it is not null.
     */
    AttributeContainerView.AttributeContainerViewListener listener;

    // Code of the item currently chosen for this relation instance
    String selectedItemCode;


    public RelationContainerView(Context context,
                                 ConfigurableRelation relation,
                                 StoreREST store,
                                 OrderItem itemRelation,
                                 int cardinalityIndex,
                                 String langCode,
                                 boolean mandatory,
                                 OrderREST.ORDER_TYPE orderType) {
        super(context);

        this.relation = relation;
        this.itemRelation = itemRelation;
        this.langCode = langCode;
        this.instanceIndex = cardinalityIndex;
        this.mandatory = mandatory;

        // The layout must be inflated before any findViewById call below, or those lookups find
        // nothing.
        inflate(getContext(), R.layout.order_configuration_option_set, this);
        ((TextView) findViewById(R.id.order_configuration_option_set_label)).setText(getTitle());

        requiredIndicator = findViewById(R.id.required_indicator);
        // An optional relation keeps the indicator INVISIBLE rather than GONE, so it still takes
        // its space in the layout.
        if (mandatory) {
            requiredIndicator.setVisibility(VISIBLE);
        } else {
            requiredIndicator.setText(context.getString(R.string.attention));
            requiredIndicator.setVisibility(INVISIBLE);
        }

        LinearLayout linearLayoutGroup = findViewById(R.id.order_configuration_option_set_group);

        List<SnappyToggleButton<MenuItem>> toggles = new ArrayList<>();
        // Codes with no matching store item are skipped at the next check, so there can be fewer
        // buttons than codes.
        List<String> itemCodes = relation.getItemCodes(store);
        for (int i = 0; i < itemCodes.size(); i++) {
            MenuItem nextItem = store.getItemByCode(itemCodes.get(i));
            if (nextItem == null) { continue; }
            String mainLabel = nextItem.name;
            Spannable labelWithPriceString;

            // A price on the relation overrides each item's own price and is shown in the first of
            // two slots, with the second left null.
            if (relation.hasPrice()) {
                double price = relation.getPrice();
                labelWithPriceString =
                        UIUtils.getFormattedPriceString(
                                mainLabel + " - ",
                                new Double[] {price, null});
            } else {
                // No price on relation, use the item's price
                Double[] prices = nextItem.getPrice(Utils.isMember(context), orderType);
                labelWithPriceString =
                        UIUtils.getFormattedPriceString(mainLabel + " - ", prices);
            }
            SnappyToggleButton<MenuItem> btn =
                    new SnappyToggleButton<>(
                            getContext(),
                            labelWithPriceString,
                            nextItem.tags,
                            false,
                            !mandatory,
                            nextItem.outOfStock);

            // The MenuItem is attached so the selection callbacks can get its code back from the
            // button.
            btn.setData(nextItem);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            // getDimension returns pixels as a float; the cast truncates it, and the same margin
            // is used on all four sides.
            int pixels = (int) getResources().getDimension(R.dimen.padding);
            lp.setMargins(pixels, pixels, pixels, pixels);

            linearLayoutGroup.addView(btn, lp);

            toggles.add(btn);
        }

        SnappyToggleGroup<MenuItem> toggleBtnGroup = new SnappyToggleGroup<>(false, toggles);
        // Callbacks come back to onButtonSelected and onButtonDeselected on this view.
        toggleBtnGroup.setListener(this);

        // Restores an earlier choice: the child at instanceIndex in the order item is matched by
        // code and its button is shown selected. The saved child is kept as it is, with the
        // options chosen for it. The size check covers instances with no saved child yet.
        for (SnappyToggleButton<MenuItem> btn : toggles) {
            MenuItem curr = btn.getData();
            if (curr != null && instanceIndex < itemRelation.getChildItemList().size()
                    && itemRelation.getChildItemList().get(instanceIndex)
                                  .getCode()
                                  .equals(curr.code)) {
                selectedItemCode = curr.code;
                btn.toggleSelected(true);
            }
        }

        // Runs after the restore so the indicator shows the restored state; listener is not
        // assigned in this constructor, so only the indicator changes here.
        validate();
    }

    @Override
    public void onButtonSelected(SnappyToggleButton<MenuItem> button) {
        MenuItem curr = button.getData();
        if (curr == null) { return; }
        // Tapping the item already chosen leaves the child list unchanged and only revalidates.
        if (TextUtils.equals(selectedItemCode, curr.code)) {
            validate();
            return;
        }

        // With a choice already made, the old child is replaced in place, which keeps the other
        // children at their positions. For example, children [A, B], instanceIndex 1, B chosen, C
        // tapped: indexOfChild("B") gives 1, so the list becomes [A, C]. If no child matches,
        // nothing changes and selectedItemCode keeps the old code.
        if (!TextUtils.isEmpty(selectedItemCode)) {
            // Overwrite
            int i = indexOfChild(selectedItemCode);
            if (i >= 0) {
                itemRelation.getChildItemList().set(i, new OrderItem(curr, 1));
                selectedItemCode = curr.code;
            }
        } else {
            // A first choice is appended to the end of the list, not placed at instanceIndex.
            itemRelation.getChildItemList().add(new OrderItem(curr, 1));
            selectedItemCode = curr.code;
        }

        validate();
    }

    @Override
    public void onButtonDeselected(SnappyToggleButton<MenuItem> button) {
        // This returns before validate, so the indicator and listener are not updated.
        if (mandatory) {
            // mandatory relations cannot be unselected!
            return;
        }

        MenuItem curr = button.getData();
        if (curr == null) { return; }

        // The child at this instance's position is removed when its code matches, else the first
        // child with a matching code, which clears this instance's choice.
        int i = indexOfChild(curr.code);
        if (i >= 0) {
            itemRelation.getChildItemList().remove(i);
            selectedItemCode = null;
        }

        validate();
    }

    /**
     * Returns the index of the child with this code, preferring instanceIndex so that instances
     * which chose the same item each edit their own slot. For example, children [A, A],
     * instanceIndex 1, code A gives 1, not 0. Otherwise it returns the first match, or -1 when
     * none matches. TextUtils.equals treats two nulls as equal.
     */
    private int indexOfChild(String code) {
        List<OrderItem> children = itemRelation.getChildItemList();
        if (instanceIndex < children.size()
                && TextUtils.equals(code, children.get(instanceIndex).getCode())) {
            return instanceIndex;
        }
        for (int i = 0; i < children.size(); i++) {
            if (TextUtils.equals(code, children.get(i).getCode())) { return i; }
        }
        return -1;
    }

    /**
     * The error text on the error colour wins. Without an error, a mandatory relation shows the
     * required text and an optional one is hidden; both use the ok colour.
     */
    private void updateRequiredIndicator() {
        if (error != null) {
            requiredIndicator.setVisibility(VISIBLE);
            requiredIndicator.setText(error);
            requiredIndicator.setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeError));
        } else {
            if (mandatory) {
                requiredIndicator.setText(getContext().getString(R.string.required));
                requiredIndicator.setVisibility(VISIBLE);
            } else {
                requiredIndicator.setText(getContext().getString(R.string.attention));
                requiredIndicator.setVisibility(INVISIBLE);
            }
            requiredIndicator.setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.ok_color));
        }
    }

    public void validate() {
        // Only a mandatory relation with no chosen code fails, so an optional relation always
        // validates.
        if (mandatory && TextUtils.isEmpty(selectedItemCode)) {
            error = getContext().getString(R.string.required);
            updateRequiredIndicator();
            if (listener != null) {
                listener.onValidate(error);
            }
            return;
        }

        error = null;
        updateRequiredIndicator();
        if (listener != null) {
            listener.onValidate(error);
        }
    }

    /**
     * Builds the colored title from the relation's name and its description in langCode.
     */
    private Spannable getTitle() {
        String desc;
        if (!TextUtils.isEmpty(relation.getDescription(langCode))) {
            desc = relation.getDescription(langCode);
        } else {
            desc = null;
        }
        String tag = relation.getName(langCode);
        // The instance number appears only when the relation needs more than one instance;
        // instanceIndex 0 shows as "#1".
        if (relation.getMinCardinality() > 1) {
            tag += " #" + (instanceIndex + 1);
        }
        String mainLabel = tag;
        Spannable factTitle;
        if (desc == null) {
            // With no description, the whole title gets the primary colour.
            factTitle = new SpannableString(mainLabel);
            factTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                                                                             R.color.SnappyDefaultThemePrimary)),
                              0,
                              mainLabel.length(),
                              Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            String spannableDesc = mainLabel + " - " + desc;
            factTitle = new SpannableString(spannableDesc);
            factTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                                                                             R.color.SnappyDefaultThemePrimary)),
                              0,
                              mainLabel.length(),
                              Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The gray span starts 3 characters past the name to skip the " - " separator. For
            // example, "Side - Pick one": primary covers 0 to 4 and gray covers 7 to 15.
            factTitle.setSpan(
                    new ForegroundColorSpan(
                            ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeLightGray)),
                    mainLabel.length() + 3,
                    spannableDesc.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return factTitle;
    }
}

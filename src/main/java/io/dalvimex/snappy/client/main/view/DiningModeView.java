/*
 * Row of toggleable buttons for choosing dine-in, pickup or delivery, built from the modes a given
 * store supports. setStore discards the existing children, creates a button for each supported
 * mode in that fixed order, lays them out full-width or in a two-column grid, then calls
 * updateView. updateView reads the current order and store from SnappySingleton to decide which
 * button is toggled and whether the buttons are enabled; it runs after setStore and after each
 * click, and owners can call it when the shared order changes. Clicks are forwarded to the
 * listener only when one has been set.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.List;

public class DiningModeView extends PercentRelativeLayout {

    public interface DiningModeViewListener {
        void onDineIn();
        void onPickup();
        void onDelivery();
    }

    /**
     * Buttons in creation order; the index decides each button's grid position, and selectButton
     * walks the list to untoggle all but one.
     */
    List<StoreActionButton> buttons = new ArrayList<>();

    /**
     * Null when no button was created for the mode; selectButton then toggles none, and
     * setButtonEnabled skips it.
     */
    StoreActionButton dineInBtn;

    StoreActionButton pickupBtn;

    StoreActionButton deliveryBtn;

    DiningModeViewListener listener;

    public DiningModeView(Context context) {
        super(context);
        init();
    }

    public DiningModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiningModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(DiningModeViewListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds from scratch, so calling it again for another store replaces every button and its
     * layout rules.
     */
    public void setStore(StoreREST store) {
        removeAllViews();
        buttons.clear();

        if(store.isDineInSupported(getContext())) {
            this.dineInBtn = new StoreActionButton(getContext());
            this.dineInBtn.setNormalColor(ContextCompat.getColor(getContext(),R.color.green));
            this.dineInBtn.setToggleable(true);
            this.dineInBtn.setIcon(R.drawable.dine_in);
            this.dineInBtn.setTitle(getResources().getString(R.string.dine_in_action));
            this.dineInBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onDineIn();
                    }
                    // Runs after the listener so the toggle reflects whatever order state the
                    // singleton holds once the callback returns.
                    updateView();
                }
            });
            buttons.add(this.dineInBtn);
        }

        if(store.isPickupSupported(getContext())) {
            this.pickupBtn = new StoreActionButton(getContext());
            this.pickupBtn.setNormalColor(ContextCompat.getColor(getContext(),R.color.com_facebook_blue));
            this.pickupBtn.setToggleable(true);
            this.pickupBtn.setIcon(R.drawable.takeout);
            this.pickupBtn.setTitle(getResources().getString(R.string.pickup_action));
            this.pickupBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onPickup();
                    }
                    updateView();
                }
            });

            buttons.add(this.pickupBtn);
        }

        if(store.isDeliverySupported(getContext())) {
            this.deliveryBtn = new StoreActionButton(getContext());
            this.deliveryBtn.setNormalColor(ContextCompat.getColor(getContext(),R.color.SnappyDefaultThemeSecondary));
            this.deliveryBtn.setToggleable(true);
            this.deliveryBtn.setIcon(R.drawable.delivery);
            this.deliveryBtn.setTitle(getResources().getString(R.string.delivery_action));
            this.deliveryBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onDelivery();
                    }
                    updateView();
                }
            });
            buttons.add(this.deliveryBtn);
        }


        // Height is the same for every button; only the width differs between the single and grid
        // layouts.
        int btnHeight = getResources().getDimensionPixelSize(R.dimen.store_action_button_height);

        // With no supported mode the view is left empty and updateView is not called.
        if(buttons.size() == 0) {
            return;
        }

        if(buttons.size() == 1) {
            // A lone button spans the full width between both parent edges.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    btnHeight);
            params.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            addView(buttons.get(0), params);
        }
        else {
            // Two-column grid: even indices on the left, odd on the right
            for(int i=0; i<buttons.size(); i++) {
                LayoutParams params = new LayoutParams(
                        0,
                        btnHeight);
                // Width 0 with a 49% width percent sizes each column from the parent, leaving a
                // small gap between the two.
                params.getPercentLayoutInfo().widthPercent = 0.49f;

                StoreActionButton button = buttons.get(i);
                if(i == 0) {
                    params.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                    // Only the first button gets an id, because the lower row is placed BELOW it;
                    // the fixed resource id is used when the SDK check does not pick
                    // View.generateViewId.
                    if(Build.VERSION.SDK_INT > 17) {
                        button.setId(View.generateViewId());
                    }
                    else {
                        button.setId(R.id.store_home_action_button_id);
                    }
                }

                if(i == 1) {
                    params.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    params.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                }
                else if(i == 2) {
                    // Index 2 starts a second row under the first button; for example, with all
                    // three modes, delivery sits on the left below dine-in.
                    params.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, buttons.get(0).getId());
                }
                else if(i == 3) {
                    params.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, buttons.get(0).getId());
                }

                addView(button, params);
            }
        }

        updateView();
    }

    private void init() {
    }

    private void selectButton(StoreActionButton toEnable) {
        for(StoreActionButton btn : buttons) {
            // Passing null untoggles every button; so does passing a button that is not in the
            // list.
            btn.setToggled(toEnable == btn);
        }
    }

    public void updateView() {
        OrderREST order = SnappySingleton.getOrder();

        if(order != null) {
            // An order without a type but with a table number counts as dine-in when the dine-in
            // button exists; otherwise nothing is selected.
            if(order.getOrderType() == null) {
                if(order.getTableNo() != null) {
                    if(this.dineInBtn != null) {
                        selectButton(this.dineInBtn);
                    }
                    else {
                        selectButton(null);
                    }
                }
                else {
                    selectButton(null);
                }
            }
            else {

                switch (order.getOrderType()) {
                    case DELIVERY:
                        selectButton(this.deliveryBtn);
                        break;
                    case PICKUP:
                        selectButton(this.pickupBtn);
                        break;
                    // ORDER_AHEAD shares the dine-in button, so that button shows as toggled for
                    // either type.
                    case ORDER_AHEAD:
                    case DINE_IN:
                        selectButton(this.dineInBtn);
                        break;
                    default:
                        selectButton(null);
                }
            }
        }
        else {
            selectButton(null);
        }

        StoreREST activeStore = SnappySingleton.getStore();
        // The selection above is kept while all buttons are disabled; the store checked here is
        // the singleton's, not the one passed to setStore.
        if(activeStore == null || !activeStore.isOpen()) {
            setButtonEnabled(this.deliveryBtn, false);
            setButtonEnabled(this.pickupBtn, false);
            setButtonEnabled(this.dineInBtn, false);
        }
        else {
            setButtonEnabled(this.deliveryBtn, true);
            setButtonEnabled(this.pickupBtn, true);
            setButtonEnabled(this.dineInBtn, true);
        }
    }

    /**
     * The null guard lets updateView treat modes without a button the same way as the others.
     */
    private void setButtonEnabled(StoreActionButton button, boolean toEnable) {
        if(button != null) {
            button.setButtonEnabled(toEnable);
        }
    }
}

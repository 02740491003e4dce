/*
 * Shows a store's ordering and feature buttons and lays the visible ones out in a three-column
 * grid. init binds the seven buttons and forwards each click to one callback of the current
 * DiningModeViewListener. setStore shows or hides each button according to the store's
 * capabilities and collects the visible ones in a fixed order. It then rewrites their constraints
 * so they flow left to right between two guidelines, wrapping after every three buttons. When no
 * button qualifies, the whole view is hidden.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.StoreREST;

import java.util.ArrayList;
import java.util.List;

public class StoreDiningModeView extends ConstraintLayout {

    Button dineInBtn;
    Button deliveryBtn;
    Button pickupBtn;
    Button reservationBtn;
    Button rewardsBtn;
    Button bagelsBtn;
    Button cateringBtn;
    /**
     * The two guidelines split the width into the three grid columns that setStore uses.
     */
    Guideline guideline1;
    Guideline guideline2;

    public StoreDiningModeView(Context context) {
        super(context);
        init(context);
    }

    public StoreDiningModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StoreDiningModeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_store_dining_mode, this);
        guideline1 = (Guideline) findViewById(R.id.guide_line1);
        guideline2 = (Guideline) findViewById(R.id.guide_line2);
        dineInBtn = (Button) findViewById(R.id.dining_mode_dine_in);
        deliveryBtn = (Button) findViewById(R.id.dining_mode_delivery);
        pickupBtn = (Button) findViewById(R.id.dining_mode_pickup);
        reservationBtn = (Button) findViewById(R.id.store_home_reservation_button);
        rewardsBtn = (Button) findViewById(R.id.store_home_rewards_button);
        bagelsBtn = (Button) findViewById(R.id.store_home_bagels_button);
        cateringBtn = (Button) findViewById(R.id.store_home_catering_button);

        // Each click reads listener when it happens, so setListener may be called before or after
        // setStore; clicks are dropped while it is null.
        dineInBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDineIn();
            }
        });

        deliveryBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDelivery();
            }
        });

        pickupBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPickup();
            }
        });

        reservationBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReservation();
            }
        });

        rewardsBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRewards();
            }
        });

        bagelsBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBagels();
            }
        });

        cateringBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCatering();
            }
        });
    }

    public interface DiningModeViewListener {
        void onDineIn();
        void onDelivery();
        void onPickup();
        void onReservation();
        void onRewards();
        void onBagels();
        void onCatering();
    }

    DiningModeViewListener listener;
    public void setListener(DiningModeViewListener listener) {
        this.listener = listener;
    }

    public void setStore(StoreREST store) {
        // Buttons are collected in the order dine-in, pickup, delivery, reservation, rewards, and
        // that order becomes the grid order.
        List<Button> buttons = new ArrayList<>();
        // The first three checks are store methods that take a Context; reservation and rewards
        // come from the store's features object.
        if (store.isDineInSupported(getContext())) {
            buttons.add(dineInBtn);
            dineInBtn.setVisibility(View.VISIBLE);
        } else {
            dineInBtn.setVisibility(View.GONE);
        }

        if (store.isPickupSupported(getContext())) {
            buttons.add(pickupBtn);
            pickupBtn.setVisibility(View.VISIBLE);
        } else {
            pickupBtn.setVisibility(View.GONE);
        }

        if (store.isDeliverySupported(getContext())) {
            buttons.add(deliveryBtn);
            deliveryBtn.setVisibility(View.VISIBLE);
        } else {
            deliveryBtn.setVisibility(View.GONE);
        }

        if (store.getFeatures().isCpReservationSupported()) {
            buttons.add(reservationBtn);
            reservationBtn.setVisibility(View.VISIBLE);
        } else {
            reservationBtn.setVisibility(View.GONE);
        }

        if (store.getFeatures().hasAnyTypeOfRewards()) {
            buttons.add(rewardsBtn);
            rewardsBtn.setVisibility(View.VISIBLE);
        } else {
            rewardsBtn.setVisibility(View.GONE);
        }

        // Bagels and catering are hidden on every call and never join the grid.
        bagelsBtn.setVisibility(View.GONE);

        cateringBtn.setVisibility(View.GONE);

        if (buttons.isEmpty()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);

            if (TextUtils.equals("congeequeen", "bukamaranga")) {

            } else {
                // lay the visible buttons out in a grid of three columns
                ConstraintSet set = new ConstraintSet();
                // Cloning copies the current constraints of every child, so hidden buttons keep
                // theirs and only the visible ones are rewired before applyTo writes the set back.
                set.clone(this);

                for (int i = 0; i < buttons.size(); i++) {
                    // Index i maps to row i / 3 and column i % 3; with five buttons, i = 4 gives
                    // row 1, column 1.
                    int row = i / 3;
                    int col = i % 3;

                    Button btn = buttons.get(i);

                    if (row == 0) {
                        set.connect(btn.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                    } else {
                        // A button in a later row is placed below the first button of the previous
                        // row; for i = 4 that is buttons[3].
                        Button top = buttons.get((row - 1) * 3);
                        set.connect(btn.getId(), ConstraintSet.TOP, top.getId(), ConstraintSet.BOTTOM);
                    }

                    // Column bounds run from parent start to guideline1, from guideline1 to
                    // guideline2, and from guideline2 to parent end, so each button sits between
                    // one pair.
                    if (col == 0) {
                        set.connect(btn.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                        set.connect(btn.getId(), ConstraintSet.END, guideline1.getId(), ConstraintSet.START);
                    } else if (col == 1) {
                        set.connect(btn.getId(), ConstraintSet.START, guideline1.getId(), ConstraintSet.END);
                        set.connect(btn.getId(), ConstraintSet.END, guideline2.getId(), ConstraintSet.START);
                    } else {
                        set.connect(btn.getId(), ConstraintSet.START, guideline2.getId(), ConstraintSet.END);
                        set.connect(btn.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                    }
                }
                set.applyTo(this);
            }
        }
    }



}

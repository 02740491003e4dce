/*
 * Shows one punch card row, either a store punch card with earned-versus-required progress or a
 * punch card item attached to an order, and passes taps to a PunchCardViewListener. init inflates
 * the layout and caches the child views once per construction. Each setData overload then rebinds
 * every visible field and replaces the click handler. The store-card overload keeps the bound card
 * for getData and picks between a listener callback and an error dialog, depending on whether
 * enough punches are earned. setListener must be called before that overload for its selection
 * handler to be installed.
 */
package io.dalvimex.snappy.client.main.activity.rewards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.order.OrderPunchCardItem;
import io.dalvimex.snappy.client.model.reward.StorePunchCardREST;
import io.dalvimex.snappy.util.ImageLoader;

public class PunchCardView extends ConstraintLayout {

    private ImageView itemIcon;
    private TextView itemError;
    private TextView itemName;
    private TextView itemDescription;
    private TextView itemRate;

    private PunchCardViewListener listener;
    /**
     * Last store card bound by the first setData overload and returned by getData; the order-item
     * overload leaves it unchanged.
     */
    private StorePunchCardREST punchCardREST;

    public PunchCardView(Context context) {
        super(context);
        init(context);
    }

    public PunchCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PunchCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_punch_card_item_new, this);
        itemIcon = findViewById(R.id.punch_card_icon);
        itemName = findViewById(R.id.punch_card_name);
        itemDescription = findViewById(R.id.punch_card_description);
        itemError = findViewById(R.id.punch_card_error);
        itemRate = findViewById(R.id.punch_card_rate);
    }

    public void setListener(PunchCardViewListener listener) {
        this.listener = listener;
    }

    public void setData(final StorePunchCardREST punchCardREST) {
        this.punchCardREST = punchCardREST;

        // An empty or null URL hides the icon and clears any image left from an earlier bind,
        // which matters when the view is reused.
        if (!TextUtils.isEmpty(punchCardREST.imageURL)) {
            itemIcon.setVisibility(VISIBLE);
            ImageLoader.loadImage(getContext(), itemIcon, punchCardREST.imageURL, 0);
        } else {
            itemIcon.setVisibility(GONE);
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(punchCardREST.name);
        itemDescription.setText(punchCardREST.description);

        itemRate.setText(getContext().getString(R.string.rewards_punch_cards_x_of_y_earned, punchCardREST.earned, punchCardREST.redeemCount, punchCardREST.unitPluralString));
        // Bottom padding is restored here because the order-item overload may have set it to zero
        // while showing an error.
        itemRate.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.normal_padding));
        itemError.setVisibility(GONE);
        // A card is usable once earned reaches redeemCount: earned 3 against redeemCount 5 gives
        // false, so the rate turns red and a tap opens the error dialog, while earned 5 gives
        // true.
        boolean canUse = punchCardREST.earned >= punchCardREST.redeemCount;
        if (canUse) {
            itemRate.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));

            // The handler is attached only if a listener is already set at bind time; the inner
            // check covers the listener being cleared later.
            if (null != listener) {
                setOnClickListener(v -> {
                    if (null != listener) {
                        listener.onPunchCardSelected(punchCardREST);
                    }
                });
            }
        } else {
            itemRate.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            setOnClickListener(v -> {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.error_punch_card_use)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> {
                            dialog1.dismiss();
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            });
        }
    }

    public StorePunchCardREST getData() {
        return punchCardREST;
    }

    /**
     * Binds a punch card item from an order without touching punchCardREST, so getData still
     * returns any store card bound earlier.
     */
    public void setData(final OrderPunchCardItem item) {
        if (!TextUtils.isEmpty(item.imageUrl)) {
            itemIcon.setVisibility(VISIBLE);
            ImageLoader.loadImage(getContext(), itemIcon, item.imageUrl, 0);
        } else {
            itemIcon.setVisibility(GONE);
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(item.name);
        itemDescription.setText(item.description);

        itemRate.setText(getContext().getString(R.string.rewards_punch_cards_qty, item.qty));
        itemRate.setTextColor(ContextCompat.getColor(getContext(), R.color.SnappyDefaultThemeGreen));

        // When error text is present it appears under the rate, and the rate's bottom padding
        // drops to zero so the two sit together.
        if (TextUtils.isEmpty(item.error)) {
            itemError.setVisibility(GONE);
            itemRate.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.normal_padding));
        } else {
            itemError.setVisibility(VISIBLE);
            itemError.setText(item.error);
            itemRate.setPadding(0, 0, 0, 0);
        }

        // Unlike the store-card overload, this handler is always installed and reads the listener
        // at tap time, so setListener may come later.
        setOnClickListener(v -> {
            if (null != listener) {
                listener.onPunchCardSelected(item);
            }
        });
    }


    /**
     * The Object is either a StorePunchCardREST or an OrderPunchCardItem, depending on which
     * setData bound the view, so implementations must check its type.
     */
    public interface PunchCardViewListener {
        void onPunchCardSelected(Object item);
    }
}

/*
 * Renders an array of reservations as a vertical stack of inflated cards inside an inner
 * LinearLayout, and hides itself whenever there is nothing to show. setReservations rebuilds the
 * whole stack on each call and uses getView to fill one card per reservation with logo, store
 * name, party size and formatted date and time. Each card's clickable container carries its
 * reservation as a tag. A click forwards that tag to whichever OnCardClickedListener is set at the
 * moment of the click.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.reservation.ReservationREST;
import io.dalvimex.snappy.util.ImageLoader;
import io.dalvimex.snappy.util.Utils;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ReservationListView extends LinearLayout {

    LinearLayout listView;

    public ReservationListView(Context context) {
        super(context);
        init(context);
    }

    public ReservationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReservationListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this view itself, so the inner list found below is one of
        // the children that inflation adds.
        inflate(context, R.layout.view_reservation_listview, this);
        this.setOrientation(VERTICAL);
        int padding = this.getResources().getDimensionPixelSize(R.dimen.padding);
        this.setPadding(padding, padding, padding, padding);
        listView = findViewById(R.id.reservation_listview);
        // Starts hidden; only a call to setReservations with at least one entry makes the view
        // visible.
        this.setVisibility(GONE);
    }

    public interface OnCardClickedListener {
        public void onCardClicked(ReservationREST reservation);
    }

    public void setReservations(ReservationREST[] reservationArray) {
        // Old cards are cleared before the null and empty check, so a null or empty array leaves
        // the list empty as well as hidden.
        listView.removeAllViews();

        if (reservationArray == null || reservationArray.length == 0) {
            this.setVisibility(GONE);
            return;
        }
        this.setVisibility(VISIBLE);

        for (ReservationREST reservation : reservationArray) {
            View cardView = getView(reservation);
            cardView.setTag(reservation);

            View container = cardView.findViewById(R.id.reservation_card_container);
            // The handler reads the reservation back from the clicked container's tag. It checks
            // cardClickListener at click time, so a listener set after setReservations still
            // receives clicks.
            container.setTag(reservation);
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cardClickListener != null) {
                        cardClickListener.onCardClicked((ReservationREST) v.getTag());
                    }
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            listView.addView(cardView, params);
        }
    }

    /**
     * Null until setOnCardClickedListener is called; clicks are ignored while it is null.
     */
    OnCardClickedListener cardClickListener;

    public void setOnCardClickedListener(OnCardClickedListener listener) {
        cardClickListener = listener;
    }

    private View getView(ReservationREST reservation) {
        // Inflating with listView as the parent but attachToRoot false gives the card LinearLayout
        // params without adding it; setReservations adds it afterwards with its own params.
        View v = LayoutInflater.from(this.getContext()).inflate(R.layout.view_reservation_card, listView, false);
        ImageView iconView = v.findViewById(R.id.reservation_card_icon);
        // A null or empty logo URL shows the placeholder drawable directly; otherwise the same
        // drawable is passed to ImageLoader together with the URL.
        if (!TextUtils.isEmpty(reservation.storeLogoUrl)) {
            ImageLoader.loadImage(getContext(), iconView, reservation.storeLogoUrl, R.drawable.restaurant_40);
        } else {
            iconView.setImageResource(R.drawable.restaurant_40);
        }

        TextView storeLabel = v.findViewById(R.id.reservation_card_store_label);
        storeLabel.setText(reservation.storeName);

        TextView partySizeView = v.findViewById(R.id.reservation_card_party_size);
        partySizeView.setText(getContext().getString(R.string.reservation_card_party_size, reservation.numberOfGuests));

        TextView reservationDateView = v.findViewById(R.id.reservation_card_date);
        // reservedTime is parsed as an ISO 8601 string, split into a localized date and time, and
        // combined into one summary string. If parsing throws IllegalArgumentException, the raw
        // string is shown unchanged.
        try {
            LocalDateTime dt = Utils.convertISO8601StringToLocalDateTime(reservation.reservedTime);
            String reservationDate = Utils.dateToString(getContext(), new LocalDate(dt), false);
            String reservationTime = Utils.timeToString(getContext(), new LocalTime(dt));

            reservationDateView.setText(getContext().getString(R.string.reservation_date_summary, reservationDate, reservationTime));
        } catch (IllegalArgumentException e) {
            Log.e(ReservationListView.class.getSimpleName(), "Unable to parse reservation time", e);
            reservationDateView.setText(reservation.reservedTime);
        }

        return v;
    }
}

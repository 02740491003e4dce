/*
 * Vertical list of lineup cards that setLineups rebuilds from an array; the whole view stays
 * hidden until that array has at least one entry. Each card reports its own lineup to the
 * listener. The listener is read at click time, so it can be set before or after setLineups.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;

/**
 * The user's lineups as a list of cards, one per store, each showing the store, the lineup code
 * and the place in line. Hidden when there is none.
 */
public class LineupListView extends LinearLayout {

    /**
     * Inner container from view_lineup_listview that holds the cards; the outer view only adds
     * padding and controls visibility.
     */
    LinearLayout listView;

    public LineupListView(Context context) {
        super(context);
        init(context);
    }

    public LineupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineupListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_lineup_listview, this);
        this.setOrientation(VERTICAL);
        int padding = this.getResources().getDimensionPixelSize(R.dimen.padding);
        this.setPadding(padding, padding, padding, padding);
        listView = findViewById(R.id.lineup_listview);
        // Starts hidden so no empty space shows before data arrives.
        this.setVisibility(GONE);
    }

    public interface OnCardClickedListener {
        void onCardClicked(LineupResultREST lineup);
    }

    OnCardClickedListener cardClickListener;

    public void setOnCardClickedListener(OnCardClickedListener listener) {
        cardClickListener = listener;
    }

    public void setLineups(LineupResultREST[] lineups) {
        // Old cards are removed first so each call shows exactly the given array; a null or empty
        // array hides the view.
        listView.removeAllViews();

        if (lineups == null || lineups.length == 0) {
            this.setVisibility(GONE);
            return;
        }
        this.setVisibility(VISIBLE);

        for (LineupResultREST lineup : lineups) {
            View cardView = getView(lineup);
            cardView.setOnClickListener(v -> {
                if (cardClickListener != null) {
                    cardClickListener.onCardClicked(lineup);
                }
            });

            // Each card fills the width and takes its own height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            listView.addView(cardView, params);
        }
    }

    private View getView(LineupResultREST lineup) {
        // Inflated without attaching, so the card keeps the parameters of its layout until
        // setLineups adds it.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_lineup_card, listView, false);

        ((TextView) v.findViewById(R.id.lineup_card_store_label)).setText(lineup.storeName);
        ((TextView) v.findViewById(R.id.lineup_card_code)).setText(lineup.code);
        TextView positionView = v.findViewById(R.id.lineup_card_position);
        // As on the store home card: position 1 is first in line, otherwise the parties ahead.
        if (lineup.position == 1) {
            positionView.setText(R.string.first_in_line);
        } else {
            // For example, position 4 shows "3".
            positionView.setText(Integer.toString(lineup.position - 1));
        }
        return v;
    }
}

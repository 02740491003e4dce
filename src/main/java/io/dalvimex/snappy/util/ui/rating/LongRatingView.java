/*
 * Shows one store rating question with a row of ten numbered circles and records which number the
 * user taps. init inflates the layout and builds the circles, tagging each with its value 1 to 10
 * and registering this view as its click listener. A click reads the tag and passes it to
 * onRatingChanged, which stores the rating and repaints the row. getRating returns 0 until a
 * circle is clicked, and getItem returns null until setRatingDefinition supplies the question.
 */
package io.dalvimex.snappy.util.ui.rating;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.rating.StoreRating;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LongRatingView extends LinearLayout implements View.OnClickListener, RatingView{

    TextView nameLabel;
    Drawable nonFill;
    Drawable fill;
    int nonFillColor;
    int fillColor;

    /**
     * Index i holds the circle whose value is i + 1, in the order init adds them.
     */
    List<TextView> ratingViews = new ArrayList<>();
    StoreRating.StoreRatingItem item;
    int rating;

    public LongRatingView(Context context) {
        super(context);
        init(context);
    }

    public LongRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LongRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_long_rating, this);
        setOrientation(VERTICAL);
        nameLabel = (TextView) findViewById(R.id.long_rating_question);

        LinearLayout parentRatingBar = (LinearLayout) findViewById(R.id.long_rating_rating_bar);

        int circleSize = context.getResources().getDimensionPixelSize(R.dimen.rating_circle_size);
        int smallPadding = context.getResources().getDimensionPixelSize(R.dimen.small_padding);

        nonFill = ContextCompat.getDrawable(context, R.drawable.rating_circle_empty);
        fill = ContextCompat.getDrawable(context, R.drawable.rating_circle_filled);
        fillColor = ContextCompat.getColor(context, android.R.color.white);
        nonFillColor = ContextCompat.getColor(context, R.color.SnappyDefaultThemeLightGray);

        for (int i = 1; i <= 10; i++) {
            // Inflated without attaching, so addView below can apply the square layout params.
            TextView ratingView = (TextView) LayoutInflater.from(context).inflate(R.layout.view_long_rating_text_view, parentRatingBar, false);
            ratingView.setText(Integer.toString(i));
            // The tag carries the circle's value, which onClick reads back.
            ratingView.setTag(i);
            LinearLayout.LayoutParams layoutParams = new LayoutParams(circleSize, circleSize);
            // Only circles 2 to 10 get a left margin, leaving gaps between circles and none before
            // the first.
            if(i != 1)
                layoutParams.setMargins(smallPadding, 0, 0, 0);

            parentRatingBar.addView(ratingView, layoutParams);
            ratingViews.add(ratingView);
            ratingView.setClickable(true);
            ratingView.setOnClickListener(this);
        }
    }

    public void setRatingDefinition(StoreRating.StoreRatingItem definition) {
        // The name is chosen by the device's language code, such as "en".
        this.nameLabel.setText(definition.getName(Locale.getDefault().getLanguage()));
        this.item = definition;
    }

    public int getRating() {
        return rating;
    }

    public StoreRating.StoreRatingItem getItem() {
        return item;
    }

    private void onRatingChanged(int newRating) {
        rating = newRating;
        for (int i = 0; i < ratingViews.size(); i++) {
            // For newRating 3, indices 0 to 2 are filled and 3 to 9 are empty.
            if (newRating >= i + 1) {
                ratingViews.get(i).setBackground(fill);
                ratingViews.get(i).setTextColor(fillColor);
            } else {
                ratingViews.get(i).setBackground(nonFill);
                ratingViews.get(i).setTextColor(nonFillColor);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without an Integer tag are ignored, so the rating stays unchanged.
        if (tag instanceof Integer) {
            onRatingChanged((Integer)tag);
        }
    }

}

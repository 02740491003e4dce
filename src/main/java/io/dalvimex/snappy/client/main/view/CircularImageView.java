/*
 * Clips the image to a circle centred in the view with a radius of half the shorter side; for
 * example, a 120 by 80 view gets radius 40 centred at (60, 40). Padding is not taken into account.
 */
package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose content is drawn clipped to the largest circle that fits in the view.
 */
public class CircularImageView extends AppCompatImageView {

    /**
     * A single path, reset on each draw, so onDraw allocates nothing.
     */
    private final Path clipPath = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Save and restore limit the clip to the image drawing, so nothing drawn after super is
        // clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}

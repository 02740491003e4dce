/*
 * Clips the image to a rounded rectangle. The corner radius is read once from resources when the
 * view is constructed. The clip path is rebuilt whenever the view's size changes. Each draw clips
 * the canvas to that path before the image view paints.
 */
package io.dalvimex.snappy.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import io.dalvimex.snappy.R;

/**
 * ImageView whose picture is clipped to a rectangle with rounded corners of R.dimen.card_radius.
 */
public class RoundedRectCornerImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float radius;

    public RoundedRectCornerImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundedRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundedRectCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        radius = context.getResources().getDimension(R.dimen.card_radius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is reset first so it holds only the rounded rect for the current size;
        // addRoundRect alone would add to the shape built for the old size.
        bounds.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to the saved count undoes the clip, so it applies only to the image content
        // drawn by super.onDraw.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

package io.dalvimex.snappy.client.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.dalvimex.snappy.R;

/**
 * A section with a title, a coloured underline, a "view all" button and a content area that
 * subclasses fill. Taps on the view-all button and on the content are reported to the delegate.
 */
public abstract class TitledView extends LinearLayout {

    protected TextView title;
    protected View underline;
    protected ViewGroup content;
    protected View viewAllBtn;

    private TitledViewDelegate delegate;

    public TitledView(Context context) {
        super(context);
        initTitledView(context);
    }

    public TitledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTitledView(context);
    }

    public TitledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTitledView(context);
    }

    private void initTitledView(Context context) {
        inflate(context, R.layout.view_titled, this);
        setOrientation(VERTICAL);

        title = findViewById(R.id.titled_view_title);
        underline = findViewById(R.id.titled_view_underline);
        content = findViewById(R.id.titled_view_content);
        viewAllBtn = findViewById(R.id.titled_view_view_all);

        viewAllBtn.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onViewAll(TitledView.this);
            }
        });
        content.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onContent(TitledView.this);
            }
        });
    }

    /**
     * Sets a subclass's title and underline colour and puts its one content view in, full width.
     */
    protected void setUpSection(int titleRes, int underlineColorRes, View contentView) {
        title.setText(titleRes);
        underline.setBackgroundColor(ContextCompat.getColor(getContext(), underlineColorRes));
        content.addView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setDelegate(TitledViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Lets a subclass report a tap on a content child that handles its own clicks.
     */
    protected void notifyContentClicked() {
        if (delegate != null) {
            delegate.onContent(this);
        }
    }

    /**
     * Reloads the section's data; each subclass decides what it shows and when it hides itself.
     */
    public abstract void refreshView();

    public interface TitledViewDelegate {
        void onViewAll(TitledView titledView);

        void onContent(TitledView titledView);
    }
}

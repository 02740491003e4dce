/*
 * Binds one copy of the shared action-bar layout and keeps references to its title and four
 * buttons, which the setters below change directly. When the activity has a support action bar,
 * the layout becomes the bar's custom view after the app's bar styles are applied. Otherwise it is
 * inflated without a parent and never attached, so the setters change views nobody sees. Views are
 * looked up only in the constructor, so the layout must hold all five ids or the matching setter
 * throws a NullPointerException.
 */
package io.dalvimex.snappy.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.dalvimex.snappy.R;

/**
 * Puts the app's action bar on a screen: a centred title between previous/cancel buttons on the
 * left and next/done buttons on the right. The buttons start hidden. Create it after
 * setContentView.
 */
public class SnappyActionBarController {

    private final TextView title;
    private final View previous;
    private final View next;
    private final View cancel;
    private final View done;

    public SnappyActionBarController(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        View view;
        if (actionBar != null) {
            UIUtils.setActionBarStyles(activity, actionBar, false);
            // setDisplayOptions replaces every display option, so the default title and home
            // button are turned off and only the custom layout shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.snappy_action_bar_core);
            // Read back from the bar because setCustomView(int) inflates the layout itself.
            view = actionBar.getCustomView();
        } else {
            // A screen without an action bar gets a detached bar, so the setters still work.
            view = LayoutInflater.from(activity).inflate(R.layout.snappy_action_bar_core, null);
        }

        title = view.findViewById(R.id.action_bar_core_title);
        previous = view.findViewById(R.id.action_bar_core_previous);
        next = view.findViewById(R.id.action_bar_core_next);
        cancel = view.findViewById(R.id.action_bar_core_cancel);
        done = view.findViewById(R.id.action_bar_core_done);
    }

    public void setTitle(int titleRes) {
        title.setText(titleRes);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; INVISIBLE keeps the button's space in the layout,
     * while GONE removes it.
     */
    public void setPreviousVisibility(int visibility) {
        previous.setVisibility(visibility);
    }

    public void setNextVisibility(int visibility) {
        next.setVisibility(visibility);
    }

    public void setCancelVisibility(int visibility) {
        cancel.setVisibility(visibility);
    }

    public void setDoneVisibility(int visibility) {
        done.setVisibility(visibility);
    }

    public void setPreviousClickListener(View.OnClickListener listener) {
        previous.setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancel.setOnClickListener(listener);
    }

    public void setDoneClickListener(View.OnClickListener listener) {
        done.setOnClickListener(listener);
    }
}

/*
 * Coordinates a list of SnappyToggleButtons. The constructor registers itself with each button,
 * and button clicks call back into it. In single-select mode, selecting one button deselects every
 * other one. It remembers the index of the last selected button and forwards select and deselect
 * events to an optional listener.
 */
package io.dalvimex.snappy.util;

import java.util.List;

public class SnappyToggleGroup<T> {

    public SnappyToggleGroup(boolean canSelectMultiple, List<SnappyToggleButton<T>> buttons) {
        this.canSelectMultiple = canSelectMultiple;
        this.buttons = buttons;
        for (SnappyToggleButton<T> button : buttons) {
            button.setGroup(this);
        }
    }

    public interface SnappyToggleGroupListener<T> {
        void onButtonSelected(SnappyToggleButton<T> button);
        void onButtonDeselected(SnappyToggleButton<T> button);
    }

    boolean canSelectMultiple = false;
    SnappyToggleGroupListener<T> listener;
    List<SnappyToggleButton<T>> buttons;
    /**
     * Starts at 0 and is not reset on deselection, so getSelectedButton returns the first button
     * before any click and the last selected one even after it is deselected.
     */
    int selectedIndex = 0;

    public void setListener(SnappyToggleGroupListener<T> listener) {
        this.listener = listener;
    }

    void onButtonSelected(SnappyToggleButton<T> button) {
        //deselect all other buttons unless multiple selection is allowed
        for (int i = 0; i < buttons.size(); i++) {
            SnappyToggleButton<T> inButton = buttons.get(i);
            // Buttons are matched by identity, not by equals.
            if (inButton != button) {
                if (!canSelectMultiple) {
                    // toggleSelected does not call back, so buttons cleared here produce no
                    // onButtonDeselected events.
                    inButton.toggleSelected(false);
                }
            } else {
                selectedIndex = i;
                if (listener != null) {
                    listener.onButtonSelected(inButton);
                }
            }
        }
    }

    void onButtonDeselected(SnappyToggleButton<T> button) {
        if(listener != null) {
            listener.onButtonDeselected(button);
        }
    }

    public void setSelected(SnappyToggleButton<T> button) {
        // Simulates a click, so all the button's guards apply. An already selected button that
        // allows deselection gets deselected by this call.
        button.callOnClick();
    }

    public int getSelectionIndex() {
        return selectedIndex;
    }

    public SnappyToggleButton<T> getSelectedButton() {
        return buttons.get(selectedIndex);
    }

}

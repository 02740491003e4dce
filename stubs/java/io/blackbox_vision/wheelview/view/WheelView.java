// Stand-in for io.blackbox_vision:wheelview's view.WheelView, which the registry can't serve. The picker
// logic is the project's own looping picker (io.dalvimex.snappy.util.wheelview.WheelView); this class only
// gives it the blackbox names: setInitPosition, setLoopListener and getSelectedItem (the selected index).
package io.blackbox_vision.wheelview.view;

import android.content.Context;
import android.util.AttributeSet;

import io.blackbox_vision.wheelview.LoopScrollListener;

public class WheelView extends io.dalvimex.snappy.util.wheelview.WheelView {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitPosition(int initPosition) {
        setInitialPosition(initPosition);
    }

    public void setLoopListener(LoopScrollListener listener) {
        setOnLoopScrollListener(listener == null ? null : (wheel, position) -> listener.onItemSelect(position));
    }

    public int getSelectedItem() {
        return getSelectedIndex();
    }
}

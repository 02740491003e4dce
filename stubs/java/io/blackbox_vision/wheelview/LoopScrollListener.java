// Stand-in for io.blackbox_vision:wheelview's LoopScrollListener, which the registry can't serve:
// told the index of the item a WheelView's scrolling settled on.
package io.blackbox_vision.wheelview;

public interface LoopScrollListener {
    void onItemSelect(int item);
}

// Stand-in for androidx.percentlayout's PercentLayoutHelper, which the registry can't serve. Only its
// PercentLayoutInfo is kept: a child's width as a fraction of its parent's (-1 when not set).
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
    }
}

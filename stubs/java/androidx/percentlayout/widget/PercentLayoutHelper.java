// Stand-in for androidx.percentlayout:percentlayout (not served here): only the members the app
// calls. Percent sizes are taken from PercentLayoutInfo set in code; XML percent attributes are not read.
package androidx.percentlayout.widget;

import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    /** Sizes as fractions of the parent's size; a negative value leaves that side as laid out. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
    }

    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /** Sets the children's percent sizes from the parent's measure specs before they are measured. */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams) {
                PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
                if (info != null && info.widthPercent >= 0f) {
                    params.width = Math.round(width * info.widthPercent);
                }
                if (info != null && info.heightPercent >= 0f) {
                    params.height = Math.round(height * info.heightPercent);
                }
            }
        }
    }
}

/*
 * Callback through which a map's left, top, right and bottom padding is set.
 */
package ok.android.utils.map;

public interface PaddingCallback {

    void setPadding(int left, int top, int right, int bottom);
}

package app.ui.base;

import ok.android.ProgressDialogFragment;

/**
 * The progress dialog under the name the promo question screens use.
 */
public class TextDialogFragment extends ProgressDialogFragment {

    public static TextDialogFragment newInstance(int stringRes) {
        return withText(new TextDialogFragment(), stringRes);
    }
}

/*
 * Keeps the text's string resource id in the fragment arguments, so it survives recreation and is
 * turned into text only when the dialog is built.
 */
package ok.android;

import android.os.Bundle;

/**
 * Progress dialog whose text is the string resource it was created with.
 */
public class ProgressDialogFragment extends BaseLoginFragment {

    private static final String ARG_TEXT = "text_res";

    public static ProgressDialogFragment newInstance(int stringRes) {
        return withText(new ProgressDialogFragment(), stringRes);
    }

    /**
     * Generic so that a subclass factory can attach the text and still get its own type back.
     */
    protected static <T extends ProgressDialogFragment> T withText(T fragment, int stringRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT, stringRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getLoadingText() {
        return getString(requireArguments().getInt(ARG_TEXT));
    }
}

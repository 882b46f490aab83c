/*
 * Dialog fragment showing the loading_login_text message, built by newInstance without arguments.
 */
package ok.android.login;

import app.ui.base.BaseDialogFragment;

import ru.ok.live.R;

public class LoadingFragment extends BaseDialogFragment {
    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    protected String getMessage() {
        return b(R.string.loading_login_text);
    }
}

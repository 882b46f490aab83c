/*
 * A login fragment that adds nothing to its base class except the loading message, which it reads
 * from string resources.
 */
package ok.android.login;

import ok.android.BaseLoginFragment;

import ru.ok.live.R;

public class LoadingLoginFragment extends BaseLoginFragment {

    public static LoadingLoginFragment create() {
        return new LoadingLoginFragment();
    }

    @Override
    protected String getLoadingText() {
        return getString(R.string.loading_login_text);
    }
}

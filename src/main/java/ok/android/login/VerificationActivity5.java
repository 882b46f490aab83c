/*
 * Runs a verification page from the URL passed to start and ends at the first URL containing
 * /apphook/login. That URL's login and token query parameters become result_login and
 * result_token, with result_type OK. If either parameter is missing or empty, the result type is
 * FAIL. Both outcomes use RESULT_OK, so callers must check result_type.
 */
package ok.android.login;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

public class VerificationActivity5 extends VerificationActivity2 {
    public static void start(Fragment fragment, String url, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), VerificationActivity5.class);
        intent.putExtra("extra_url", url);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getStartUrl() {
        return getIntent().getStringExtra("extra_url");
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        // contains matches the path anywhere in the URL, including inside a query value.
        if (url.contains("/apphook/login")) {
            Uri uri = Uri.parse(url);
            String paramLogin = uri.getQueryParameter("login");
            String paramToken = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(paramLogin) && !TextUtils.isEmpty(paramToken)) {
                returnSuccess(paramToken, paramLogin);
            }
            else {
                returnFailure();
            }
            // Every matching URL ends the activity, whichever branch ran.
            return true;
        }
        return false;
    }

    private void returnSuccess(String token, String login) {
        Intent result = new Intent();
        result.putExtra("result_type", VerificationResult.OK);
        result.putExtra("result_token", token);
        result.putExtra("result_login", login);
        setResult(RESULT_OK, result);
        finish();
    }

    private void returnFailure() {
        Intent result = new Intent();
        result.putExtra("result_type", VerificationResult.FAIL);
        setResult(RESULT_OK, result);
        finish();
    }
}

/*
 * Runs a verification page from a URL given to start and turns the page's final redirect into an
 * activity result. shouldOverrideUrl catches any URL containing st.verificationResult and reads
 * the result and token parameters. It finishes with RESULT_OK and a result_type of OK, CANCEL or
 * FAIL, and only OK also carries result_token.
 */
package ok.android.login;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public class VerificationActivity extends VerificationActivity2 {
    /**
     * The URL travels as extra_url and getStartUrl reads it back. The request code lets the
     * calling fragment match the answer in onActivityResult.
     */
    public static void start(Fragment fragment, String url, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), VerificationActivity.class);
        intent.putExtra("extra_url", url);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getStartUrl() {
        return getIntent().getStringExtra("extra_url");
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        if (url.contains("st.verificationResult")) {
            Uri uri = Uri.parse(url);
            String verificationResult = uri.getQueryParameter("st.verificationResult");
            String verificationToken = uri.getQueryParameter("st.verificationToken");
            if (VerificationResult.OK.text.equals(verificationResult)) {
                returnOkResult(verificationToken);
            } else if (VerificationResult.CANCEL.text.equals(verificationResult)) {
                returnCancel();
            } else if (VerificationResult.FAIL.text.equals(verificationResult)) {
                returnFail();
            }
            // The URL is consumed even when its result value matches none of the three types; in
            // that case the activity stays open.
            return true;
        }
        return false;
    }

    private void returnOkResult(String token) {
        Intent result = new Intent();
        result.putExtra("result_type", VerificationResult.OK);
        result.putExtra("result_token", token);
        setResult(RESULT_OK, result);
        finish();
    }

    private void returnCancel() {
        Intent result = new Intent();
        result.putExtra("result_type", VerificationResult.CANCEL);
        setResult(RESULT_OK, result);
        finish();
    }

    private void returnFail() {
        Intent result = new Intent();
        result.putExtra("result_type", VerificationResult.FAIL);
        setResult(RESULT_OK, result);
        finish();
    }
}

/*
 * Shows the privacy policy as a web page. Once the view exists it shows progress and starts a
 * loader that calls registerV2.getPrivacyPolicy with application auth and the device language.
 * When the reply has success true, its policy link is loaded; when success is false, the URL given
 * to newInstance is loaded instead. Request errors and malformed replies end in an error toast.
 */
package ok.android.login.register.privacy;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Locale;

import ok.android.api.loader.LoadResult;
import ok.android.api.loader.RequestLoader;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.api.AuthScope;
import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.live.R;
import ru.ok.streamer.ui.web.BaseWebFragment;

public class PrivacyPolicyFragment extends BaseWebFragment implements LoaderManager.LoaderCallbacks<LoadResult<JsonBody>> {

    public static PrivacyPolicyFragment newInstance(String url) {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        Bundle args = new Bundle();
        args.putString("DEF_URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getUrl() {
        // No URL is known up front; onLoadFinished supplies one through openLink once the reply
        // arrives.
        return null;
    }

    public String getDefaultUrl() {
        return getArguments().getString("DEF_URL");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showProgress();
        // initLoader reuses loader id 0, so after a configuration change the existing loader and
        // its last result are delivered instead of a new request being made.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<LoadResult<JsonBody>> onCreateLoader(int id, Bundle args) {
        ParamsRequest request = new ParamsRequest("registerV2.getPrivacyPolicy");
        request.authType = AuthScope.APPLICATION;
        // ISO language code of the default locale, for example "en".
        request.addParam("lang", Locale.getDefault().getLanguage());

        return new RequestLoader(request, getActivity());
    }

    @Override
    public void onLoadFinished(Loader<LoadResult<JsonBody>> loader, LoadResult<JsonBody> data) {
        if (data.error != null) {
            showError();
            return;
        }

        try {
            JSONObject result = data.getValue().getJsonObject();
            // A reply with no JSON object loads nothing and shows no error.
            if (result != null) {
                // A missing success field, policy object or link throws JSONException and so shows
                // the error toast.
                boolean hasPrivaciPolicy = result.getBoolean("success");
                if (hasPrivaciPolicy) {
                    JSONObject policy = result.getJSONObject("policy");
                    String link = policy.getString("link");
                    policy.getLong("version");
                    openLink(link);
                } else {
                    openLink(getDefaultUrl());
                }
            }
        } catch (JSONException ignored) {
            showError();
        }
    }

    private void openLink(String link) {
        loadUrl(link);
    }

    private void showError() {
        // No toast when getActivity() returns null.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResult<JsonBody>> loader) {

    }
}

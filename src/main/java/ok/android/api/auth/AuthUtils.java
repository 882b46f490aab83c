/*
 * Builds and runs the batched login call for each sign-in method, then applies a successful result
 * to local state. Every login method wraps one method-specific login request in RequestBuilder and
 * appends extra requests. It turns them into a LoginBatchRequest, executes that through the shared
 * ApiClient and gives the JSON body to a task whose fetch returns an AuthResult. applyAuthResult
 * is the second step callers run: it stores the session and, only if that succeeds, caches the
 * profile and records analytics, push and language flags.
 */
package ok.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import ok.android.api.auth2.AppLoginTask;
import ok.android.api.auth2.AuthLoginTask;
import ok.android.api.auth2.AuthResult;
import ok.android.api.auth2.RegistrationLoginTask;
import ok.android.api.auth2.SocialLoginTask;
import ok.android.api.auth2.TokenLoginTask;
import ok.android.client.ApiClient;
import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogItem;
import ru.ok.api.Session;
import ru.ok.net.error.ApiException;
import ru.ok.push.request.PushSubscribeRequest;
import ru.ok.request.BaseRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.json.JsonBody;
import ru.ok.model.User;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.api.info.request.group.FieldFilter;
import ru.ok.a.n.request.UserField;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.c.a.a.auth.AppLoginRequest;
import ru.ok.c.a.a.auth.LoginRequest;
import ru.ok.c.a.a.auth.RegistrationLoginRequest;
import ru.ok.c.a.a.auth.TokenLoginRequest;
import ru.ok.api.login.batch.LoginBatchRequest;
import ru.ok.api.registration.request.GoogleLoginRequest;
import ru.ok.api.registration.request.LoginBySocialRequest;
import ru.ok.api.language.GetLanguagesSpokenRequest;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.messaging.PushNotificationHelper;
import ru.ok.streamer.app.messaging.RegisterPushTokenService;
import ru.ok.streamer.tracker.AnalyticsTracker;
import ru.ok.streamer.ui.langs.LanguagePrefs;
import ru.ok.streamer.utils.ResourceCache;
import ru.ok.json2.DeviceId;

public final class AuthUtils
{
    /**
     * Collects requests in one BatchRequests. The login request is always added first, and each
     * with* method appends one more and returns this, so the chained call order is the request
     * order in the batch.
     */
    private static class RequestBuilder
    {
        final BatchRequests request;

        public RequestBuilder(BaseRequest loginRequest)
        {
            this.request = new BatchRequests();
            request.add(loginRequest);
        }

        public RequestBuilder withCurrentUser()
        {
            final CurrentUserRequest request = new CurrentUserRequest();
            this.request.add(request);
            return this;
        }

        public RequestBuilder withUserGroups()
        {
            final FieldFilter groupsRequest = new FieldFilter(UserField.values());
            this.request.add(groupsRequest);
            return this;
        }

        public RequestBuilder withSpokenLanguages()
        {
            final GetLanguagesSpokenRequest request = new GetLanguagesSpokenRequest();
            this.request.add(request);
            return this;
        }

        /**
         * The push-subscribe request is added only when RegisterPushTokenService resolves one;
         * with a null result the batch is built without it.
         */
        public RequestBuilder withPushToken(Context context)
        {
            PushSubscribeRequest pushTokenRequest = RegisterPushTokenService.resolveToken(context,false);
            if (pushTokenRequest != null)
            {
                this.request.add(pushTokenRequest);
            }
            return this;
        }

        /**
         * Can be called after any subset of the with* calls; the batch is wrapped in a
         * LoginBatchRequest.
         */
        public ApiBatch build()
        {
            return new LoginBatchRequest(this.request);
        }
    }

    /**
     * Sends the login, password, optional captcha token and device id, plus current user, groups,
     * spoken languages and push token, and AuthLoginTask parses the combined response. An
     * ApiException from execute or fetch propagates to the caller.
     */
    public static AuthResult loginWithPassword(Context context, String login, String password, String captchaToken)
            throws ApiException
    {

        final RequestBuilder builder =
                new RequestBuilder(new LoginRequest(login, password, captchaToken, DeviceId.getDeviceId(context)))
                        .withCurrentUser()
                        .withUserGroups()
                        .withSpokenLanguages()
                        .withPushToken(context)
                ;

        final ApiBatch request = builder.build();
        final JsonBody jsonBody = ApiClient.getInstance().execute(request);

        AuthLoginTask loginTask = new AuthLoginTask(jsonBody);
        return loginTask.fetch();
    }

    /**
     * Requests only the current user and groups, so spoken languages and push token are not sent
     * here. The finish-registration and finish-restore commands use this method to get the profile
     * and push flag for their new accounts.
     */
    public static AuthResult loginWithToken(Context context, String token)
            throws ApiException
    {
        final RequestBuilder builder = new RequestBuilder(new TokenLoginRequest(token, DeviceId.getDeviceId(context)))
                .withCurrentUser()
                .withUserGroups();

        final ApiBatch request = builder.build();
        final JsonBody jsonBody = ApiClient.getInstance().execute(request);

        TokenLoginTask loginTask = new TokenLoginTask(jsonBody);
        return loginTask.fetch();
    }

    /**
     * Sends exactly one credential in AppLoginRequest. Example: session key "s" with application
     * key "k" sends "s" and nulls the access token. An empty application key becomes the default
     * literal, so the access token is sent and the session key nulled, even when a session key was
     * given.
     */
    public static AuthResult loginWithOkToken(Context context, String accessToken, String sessionKey, String applicationKey)
            throws ApiException
    {
        // Null and empty are treated alike, and the default value also rules out the session-key
        // branch below.
        if (TextUtils.isEmpty(applicationKey))
            applicationKey = "YOUR_APPLICATION_KEY";
        // the session key is only sent with a non-default application key, otherwise the access token is sent
        if (!TextUtils.isEmpty(sessionKey) && !applicationKey.equals("YOUR_APPLICATION_KEY"))
        {
            accessToken = null;
        } else
        {
            sessionKey = null;
        }

        final RequestBuilder builder = new RequestBuilder(new AppLoginRequest(accessToken, sessionKey, applicationKey))
                .withCurrentUser()
                .withUserGroups()
                .withSpokenLanguages()
                .withPushToken(context);

        final ApiBatch request = builder.build();
        final JsonBody jsonBody = ApiClient.getInstance().execute(request);
        AppLoginTask appLoginTask = new AppLoginTask(jsonBody);
        return appLoginTask.fetch();
    }

    public static AuthResult loginByRegistration(Context context, String registrationToken, String userId)
            throws ApiException
    {
        // The registration token and user id go to the registration login request together with this
        // device's id.
        RegistrationLoginRequest loginRequest = new RegistrationLoginRequest(registrationToken, userId, DeviceId.getDeviceId(context));

        final RequestBuilder builder = new RequestBuilder(loginRequest)
                .withCurrentUser()
                .withUserGroups()
                .withSpokenLanguages()
                .withPushToken(context);

        final ApiBatch request = builder.build();

        final JsonBody jsonBody = ApiClient.getInstance().execute(request);
        RegistrationLoginTask loginTask = new RegistrationLoginTask(jsonBody);
        return loginTask.fetch();
    }

    /**
     * Executes with the caller's session instead of the client default; SocialLoginTask parses the
     * response.
     */
    public static AuthResult loginWithGoogle(Context context, String googleToken, Session session)
            throws ApiException
    {
        GoogleLoginRequest loginRequest = new GoogleLoginRequest(googleToken, DeviceId.getDeviceId(context));

        final RequestBuilder builder = new RequestBuilder(loginRequest)
                .withCurrentUser()
                .withUserGroups()
                .withSpokenLanguages()
                .withPushToken(context);

        final ApiBatch request = builder.build();
        final JsonBody jsonBody = ApiClient.getInstance().execute(request, session);
        SocialLoginTask loginTask = new SocialLoginTask(jsonBody);
        return loginTask.fetch();
    }

    public static AuthResult loginWithFacebook(Context context, String accessToken, Session session)
            throws ApiException
    {
        final LoginBySocialRequest loginRequest = new LoginBySocialRequest(accessToken, DeviceId.getDeviceId(context));
        final RequestBuilder builder = new RequestBuilder(loginRequest)
                .withCurrentUser()
                .withUserGroups()
                .withSpokenLanguages()
                .withPushToken(context);

        final ApiBatch request = builder.build();
        // Same batch shape as loginWithGoogle, but uses the social-login request. The response is
        // parsed by the same task.
        final JsonBody jsonBody = ApiClient.getInstance().execute(request, session);
        SocialLoginTask loginTask = new SocialLoginTask(jsonBody);
        return loginTask.fetch();
    }

    /**
     * saveSession's boolean gates every other step: when the session is not saved, nothing is
     * cached, no user id is set and no event is logged. A null onelogEvent skips only the logging,
     * and the push and language flags are marked only when set in authResult.
     */
    public static void applyAuthResult(Context context, Bundle result, AuthResult authResult, OneLogItem onelogEvent)
    {
        final UserInfo userInfo = authResult.account;
        final User user = authResult.profile;
        final boolean languageSpoken = authResult.languageSpoken;

        if (AccountUtils.saveSession(context, userInfo))
        {
            // Once the session is saved, user must be non-null, because user.uid is read on the
            // next line.
            ResourceCache.save(context, user);
            AnalyticsTracker.setUserId(user.uid);
            if (authResult.pushSubscribed)
            {
                PushNotificationHelper.markRegistered(context);
            }
            if (onelogEvent != null)
                OneLog.log(onelogEvent);
            if (languageSpoken)
            {
                LanguagePrefs.markShown(context);
            }
        }
    }
}

package ok.android.client;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ok.android.api.ApiConfig;
import ok.android.api.service.HttpUtils;
import ok.android.truetime.TrueTimeManager;
import ok.android.utils.error.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.util.function.Supplier;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.HttpStack;
import ru.ok.android.util2.StreamUtils;
import ru.ok.api.Session;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.net.error.GenericApiException;
import ru.ok.net.error.HttpException;
import ru.ok.net.error.NetworkException;
import ru.ok.net.error.details.ErrorInfo;
import ru.ok.net.error.details.ErrorType;
import ru.ok.json.JsonBody;
import ru.ok.json.LongListener;
import ru.ok.response.ResponseParser;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiRequestBuilder;
import ru.ok.json2.DebugLog;
import ru.ok.json2.DeviceId;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.c.a.a.session.SessionParser;
import ru.ok.c.a.a.auth.AnonymLoginRequest;
import ru.ok.c.a.a.auth.LoginRequest;
import ru.ok.c.a.a.auth.TokenLoginRequest;
import ru.ok.api.login.batch.LoginBatchRequest;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.stats.OneLog;

public class ApiClient {

    private final HttpStack transport;
    private final Supplier<HttpStack> httpStackSupplier;
    private final String userAgent;
    private final Context context;
    private final ApiConfig config;
    private final boolean initialized;
    private static volatile ApiClient instance;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final AtomicInteger sessionVersion = new AtomicInteger(0);


    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = createInstance();
                }
            }
        }
        return instance;
    }

    private static ApiClient createInstance() {
        String userAgent = HttpUtils.getUserAgent();
        return new ApiClient(ApiConfig.instance.context, ApiConfig.instance.transport, ApiConfig.instance.httpStackSupplier, userAgent, ApiConfig.instance);
    }

    private ApiClient(Context context, HttpStack transport, Supplier<HttpStack> httpStackSupplier, String userAgent, ApiConfig config) {
        initialized = true;
        this.transport = transport;
        this.context = context;
        this.httpStackSupplier = httpStackSupplier;
        this.userAgent = userAgent;
        this.config = config;
    }

    public static UserInfo anonymousLogin(Context context) throws ApiException, JSONException {
        BaseRequest req = new AnonymLoginRequest(buildDeviceJson(context));
        JsonBody body = getInstance().executeRequest(req);
        JSONObject jsonObject = body.getJsonObject();
        return new SessionParser(jsonObject).parse();
    }

    public static UserInfo login(Context context, String token, String deviceId) throws ApiException, JSONException {
        BaseRequest req = new TokenLoginRequest(token, deviceId);
        JsonBody body = getInstance().executeRequest(req);
        UserInfo ui = new SessionParser(body.getJsonObject()).parse();
        AccountUtils.updateSessionIfLoggedIn(context, ui);

        return ui;
    }

    private static Session sessionFor(Context context, BaseRequest request) {
        if (request instanceof LoginBatchRequest) {
            return AccountUtils.createDefaultApi(context);
        }
        return AccountUtils.createStoredSessionApi(context);
    }

    public static void notifyServerTime(long serverTimeMillis, LongListener offsetListener) {
        if (offsetListener != null) {
            offsetListener.accept(serverTimeMillis);
        }
    }

    public static String buildDeviceJson(Context context) {
        return "{\"version\":\"1\", \"device_id\":\"" + DeviceId.getDeviceId(context) + "\"}";
    }

    public void checkResponse(HttpResponse response, String responseBody, boolean logErrors) throws ErrorResponseException, JSONException {
        String invocationErrorHeader = response.getHeader("Invocation-Error");
        if (invocationErrorHeader == null) {
            return;
        }
        final JSONObject json = new JSONObject(responseBody);
        if (json.has("error_msg") && json.has("error_code")) {

            String message = json.getString("error_msg");
            int code = json.getInt("error_code");

            ErrorType errorType = null;
            String errorTargetUrl = null;
            ErrorInfo errorInfo = null;
            DebugLog.errorFormat("Error detected in JSON object: %d : %s", code, message);
            if (code == 403) {
                String verRedirectUrl = json.optString("ver_redirect_url");
                if (verRedirectUrl != null && verRedirectUrl.trim().length() == 0) {
                    verRedirectUrl = null;
                }
                errorTargetUrl = verRedirectUrl;
            }
            String errorField = json.optString("error_field", null);
            String errorData = json.optString("error_data", null);
            JSONObject errorInfoJSON = json.optJSONObject("custom_error");
            if (errorInfoJSON != null) {
                String verificationUrl = null;
                if (errorInfoJSON.has("auth.two_fa")) {
                    errorType = ErrorType.AUTH_TWO_FA;
                    verificationUrl = errorInfoJSON.optJSONObject("auth.two_fa").optString("verification_url");
                } else if (errorInfoJSON.has("unblock_required")) {
                    errorType = ErrorType.UNBLOCK_REQUIRED;
                    verificationUrl = errorInfoJSON.optJSONObject("unblock_required").optString("verification_url");
                } else if (errorInfoJSON.has("verify_required")) {
                    errorType = ErrorType.VERIFY_REQUIRED;
                    verificationUrl = errorInfoJSON.optJSONObject("verify_required").optString("verification_url");
                } else {
                    errorType = ErrorType.UNKNOWN;
                }
                errorInfo = new ErrorInfo(errorType, verificationUrl);
            }
            OneLog.logAppEvent("api.error." + code);
            ErrorResponseException ex = new ErrorResponseException(code, message, errorTargetUrl, errorField, errorData, errorInfo);
            DebugLog.warnFormat("request failed: %s", ex);
            if (logErrors && code != 102) {
                config.reporter.report(ex);
            }
            throw ex;
        }
    }


    public void relogin(Context context) throws JSONException, ApiException {
        if (!AccountUtils.isAuthTokenEmpty(context)) {
            String token = AccountUtils.getAuthToken(context);
            login(context, token, null);
            config.logger.log(OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "app_event").setCustom("param", "relogin.token").build());
        } else {
            UserInfo ui = anonymousLogin(context);
            AccountUtils.updateSessionIfLoggedIn(context, ui);
            config.logger.log(OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "app_event").setCustom("param", "relogin.anonym").build());
        }
    }

    public JsonBody execute(BaseRequest request) throws ApiException {
        return executeWithRetry(request, true, httpStackSupplier.get(), sessionFor(context, request));
    }

    /** Same as execute: the request under the stored session, with one relogin on an expired session. */
    public JsonBody send(BaseRequest request) throws ApiException {
        return execute(request);
    }

    /** The request through the transport selector (over UDP where udp.config routes it), under the stored session. */
    public JsonBody executeUdp(BaseRequest request) throws ApiException {
        return executeWithRetry(request, true, transport, sessionFor(context, request));
    }

    /** Runs the request under the given session instead of the stored one. */
    public JsonBody execute(BaseRequest request, Session session) throws ApiException {
        return executeWithRetry(request, true, httpStackSupplier.get(), session);
    }

    public <T> T executeParsed(BaseRequest request, ResponseParser<T> parser) throws ApiException, JSONException {
        JsonBody body = executeRequest(request);
        return parser.parse(body);
    }

    public JsonBody executeRequest(BaseRequest request) throws ApiException {
        return executeWithSession(request, sessionFor(context, request));
    }

    public JsonBody executeWithSession(BaseRequest request, Session session) throws ApiException {
        return executeWithRetry(request, true, transport, session);
    }

    private boolean handleErrorCode(final String reason,BaseRequest request) {
        switch (reason) {
            case "AUTH_LOGIN : BLOCKED": {
                DebugLog.error("User logout all");
                blockUser();
                return true;
            }
            case "AUTH_LOGIN : LOGOUT_ALL": {
                DebugLog.error("User is blocked Error or logout all");
                logoutAll();
                return true;
            }
            case "AUTH_LOGIN : INVALID_CREDENTIALS": {
                if (request instanceof LoginRequest || request instanceof LoginBatchRequest) {
                    DebugLog.error("Password or login do not valid");
                } else {
                    DebugLog.error("User delete");
                    logoutUser();
                    return true;
                }
            }
            default: {
                return false;
            }
        }
    }

    private void logoutAll() {
        notifySessionExpired();
    }

    private void logoutUser() {
        notifySessionExpired();
    }

    private void blockUser() {
        notifySessionExpired();
    }

    private void notifySessionExpired() {
        Runnable runnable = ApiConfig.instance.logoutCallback;
        if (runnable != null) {
            runnable.run();
        }
    }

    private void checkHttpStatus(int statusCode) throws HttpException {
        if (!isSuccessStatus(statusCode)) {
            throw new HttpException(statusCode, "Unexpected HTTP result");
        }
    }

    protected void reloginSession() throws NetworkException {
        int stored = sessionVersion.get();

        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            if (sessionVersion.get() > stored) {
                return; // already relogined
            }
            relogin(context);
            sessionVersion.incrementAndGet();
        } catch (ApiException e) {
            throw new NetworkException("Failed create session fo login", e);
        } catch (JSONException e) {
            ErrorReporter.logCaught("transport.relogin.json", e);
            throw new NetworkException("Failed create session fo login", e);
        } finally {
            lock.unlock();
        }
    }

    private JsonBody executeWithRetry(BaseRequest request, boolean tryRelogin, HttpStack transport, Session session) throws ApiException {
        try {
            Lock lock = this.lock.readLock();
            lock.lock();
            try {
                return doRequest(request, transport, session);
            } finally {
                lock.unlock();
            }
        } catch (ErrorResponseException e) {
            int code = e.getErrorCode();
            if (code == 102 || code == 103) {
                if (!tryRelogin) {
                    ErrorReporter.logCaught("transport.error.code.session." + code, e);
                    throw e;
                }
                reloginSession();
                return executeWithRetry(request, false, transport, sessionFor(context, request));
            } else if (code == 401) {
                final String reason = e.getReason();
                if (TextUtils.isEmpty(reason) || handleErrorCode(reason,request)) {
                    ErrorReporter.logCaught("transport.error.code.auth.login", e);
                }
                throw e;
            }
            throw e;
        } catch (IOException e) {
            throw new GenericApiException(e);
        }
    }

    private JsonBody doRequest(BaseRequest request, HttpStack transport, Session session) throws IOException, ApiException {
        HttpResponse response = transport.execute(new ApiRequestBuilder(session, userAgent)
                .execute(request));

        try {
            byte[] contentBytes = StreamUtils.readAll(response.body);
            String responseBody = new String(contentBytes);

            notifyServerTime(HttpUtils.parseHttpDate(response, "Date", -1L),
                    TrueTimeManager.getInstance());

            JsonBody jsonBody = new JsonBody(response.statusCode, responseBody);
            try {
                checkResponse(response, responseBody, true);
            } catch (JSONException e) {
                OneLog.logAppEvent("api.error.json");
                config.reporter.report(e);
                throw new IOException(e);
            }

            checkHttpStatus(response.statusCode);

            return jsonBody;

        } finally {
            StreamUtils.closeQuietly(response.resource);
        }
    }

    private boolean isSuccessStatus(int statusCode) {
        return statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED;
    }
}

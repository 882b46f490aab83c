package ru.ok.live.stub;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ok.android.api.ApiConfig;
import ok.android.client.ApiClient;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.HttpUrlConnectionStack;
import ru.ok.android.util2.StreamUtils;
import ru.ok.api.Session;
import ru.ok.api.request.builder.ApiRequestBuilder;
import ru.ok.c.a.a.auth.LoginRequest;
import ru.ok.c.a.a.session.SessionParser;
import ru.ok.json.JsonBody;
import ru.ok.request.BaseRequest;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.streamer.account.AccountUtils;

/**
 * Base of tests that talk to the API: starts the API stand-in (stubs/server, ApiStub) for each test class (fresh from the seed) on
 * the host and port of the app's API URL. The JVM reaches it through surefire's settings: a hosts file
 * mapping the host to this machine and a trust store holding the stand-in's certificate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class ApiStubTestBase {
    public static final String HOST = "api.ok.ru";
    public static final int PORT = 443;

    @BeforeClass
    public static void startApiStub() throws Exception {
        // Robolectric loads test classes once per sandbox, so the running stand-in is kept in the system properties;
        // each test class gets one fresh from the seed, whatever the classes before it changed there.
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(ApiStub.STARTED);
            if (running != null) running.getClass().getMethod("stop").invoke(running);
            System.getProperties().put(ApiStub.STARTED, bind().start());
        }
    }

    private ApiConfig previous;
    /** How often the API client told the app that the session ended (ApiConfig.logoutCallback). */
    protected int sessionEnded;

    /**
     * The app's API configuration over its HttpUrlConnectionStack; the API client singleton is made anew from
     * it, and both are put back afterwards for tests that set up their own.
     */
    @Before
    public void configureApi() throws Exception {
        previous = ApiConfig.instance;
        ApiConfig.instance = new ApiConfig(1, false, context(), new HttpUrlConnectionStack(), HttpUrlConnectionStack::new,
                () -> sessionEnded++, Throwable::printStackTrace, item -> { });
        resetApiClient();
    }

    @After
    public void restoreApi() throws Exception {
        ApiConfig.instance = previous;
        resetApiClient();
    }

    private static void resetApiClient() throws Exception {
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The session of a signed-out app (AccountUtils.createDefaultApi). */
    protected static Session appSession() {
        return AccountUtils.createDefaultApi(context());
    }

    protected static Session session(UserInfo user) {
        return AccountUtils.createSessionApi(context(), user);
    }

    /** auth.login with the app's request and session parser. */
    protected static UserInfo signIn(String login, String password) throws Exception {
        return new SessionParser(call(appSession(), new LoginRequest(login, password, null, "test-device")).getJsonObject()).parse();
    }

    /**
     * Sends a request as the app's API client does: ApiRequestBuilder makes the HTTP request, the app's
     * HttpUrlConnectionStack sends it. A server error (Invocation-Error) fails the call.
     */
    protected static JsonBody call(Session session, BaseRequest request) throws Exception {
        HttpResponse response = ApiConfig.instance.transport.execute(new ApiRequestBuilder(session, "test").execute(request));
        String body = new String(StreamUtils.readAll(response.body), StandardCharsets.UTF_8);
        if (response.getHeader("Invocation-Error") != null) throw new AssertionError(request.getMethod() + ": " + body);
        return new JsonBody(response.statusCode, body);
    }

    /** Another run on this machine may hold the port for a moment: wait for it. */
    private static ApiStub bind() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new ApiStub(HOST, PORT, new File(System.getProperty("stub.api.keystore")),
                        new File(System.getProperty("stub.api.seed")));
            } catch (java.net.BindException e) {
                if (i == 30) throw e;
                Thread.sleep(2000);
            }
        }
    }

    /** A call to the stand-in as another user's device makes it (GET, form parameters); an API error fails it. */
    public static org.json.JSONObject api(String method, String... params) throws Exception {
        StringBuilder q = new StringBuilder("application_key=test");
        for (int i = 0; i < params.length; i += 2) q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("https://" + HOST + "/api/" + method.replace('.', '/') + "?" + q).openConnection();
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (c.getHeaderField("Invocation-Error") != null) throw new AssertionError(method + ": " + body);
        return new org.json.JSONObject(body);
    }

    /** The chat stand-in closes every chat connection, as a restarting chat server does. */
    public static void dropChatConnections() {
        ((ApiStub) System.getProperties().get(ApiStub.STARTED)).chat.getConnections().forEach(c -> c.close());
    }

    /** A test's own call to the billing stand-in: the user's last unpaid donation to the video is paid. */
    public static void pay(String video, String uid) {
        ((ApiStub) System.getProperties().get(ApiStub.STARTED)).pay(video, uid);
    }

    /** A seed user's session key, for {@link #api} calls on their behalf. */
    public static String sessionOf(String login, String password) throws Exception {
        return api("auth.login", "user_name", login, "password", password).getString("session_key");
    }

    /** The SMS code the stand-in made for a phone, read as a run would. */
    protected static String smsCode(String phone) throws Exception {
        URL url = new URL("https://" + HOST + "/stub/sms?phone=" + URLEncoder.encode(phone, "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

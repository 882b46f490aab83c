/*
 * Checks how ApiRequestBuilder turns request objects into HttpRequest values for a Session. A
 * plain ParamsRequest becomes a GET whose path is "/api/" plus the method name with dots turned
 * into slashes, and whose query carries the params, application_key and session_key. A
 * session-scoped request without a session key throws RequestException. A LoginBatchRequest is
 * POSTed to the batch endpoint with application scope only. Batches keep their call order,
 * supplier params and the SKIP error policy.
 */
package ru.ok.api.request.builder;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import ru.ok.android.http.HttpRequest;
import ru.ok.api.Session;
import ru.ok.api.login.batch.LoginBatchRequest;
import ru.ok.request.ParamsRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;

/** How a request goes on the wire: url, params, the session or application scope, and batches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiRequestBuilderTest {

    /**
     * Only the session key varies between callers, so passing null yields a session that has every
     * other value but no key.
     */
    private static Session session(String sessionKey) {
        Session s = new Session("APPKEY", "https://api.test/");
        s.setSessionData(sessionKey, "secret", "token", "hash", "42", null);
        return s;
    }

    @Test
    public void getRequestCarriesParamsAndSessionKeys() throws Exception {
        HttpRequest req = new ApiRequestBuilder(session("SK"), "UA/1")
                .execute(new ParamsRequest("users.getInfo").addParam("uids", "1,2"));
        Uri uri = Uri.parse(req.url);
        assertEquals("GET", req.method);
        assertEquals("/api/users/getInfo", uri.getPath());
        assertEquals("1,2", uri.getQueryParameter("uids"));
        assertEquals("APPKEY", uri.getQueryParameter("application_key"));
        assertEquals("SK", uri.getQueryParameter("session_key"));
        // The builder's second argument is sent as the User-Agent header.
        assertEquals("UA/1", req.headers.get("User-Agent"));
    }

    @Test
    public void sessionScopeWithoutSessionKeyFails() throws Exception {
        // fail() throws AssertionError, which the catch does not take, so the test fails unless a
        // RequestException is thrown.
        try {
            new ApiRequestBuilder(session(null), "UA").execute(new ParamsRequest("users.getInfo").addParam("uids", "1"));
            fail();
        } catch (RequestException expected) {
        }
    }

    @Test
    public void loginBatchIsPostedWithApplicationScopeAndSuppliers() throws Exception {
        // A session from a server given at login is used for the url.
        Session s = new Session("APPKEY", "https://api.test/");
        // The last argument is a base URL given at login; the URL check below expects the request
        // to go to api2.test rather than the api.test given to the constructor.
        s.setSessionData("SK", null, null, null, null, "https://api2.test/");
        // The second call is added with true, which shows up below as onError "SKIP"; setSupplier
        // sends "uids" under supplyParams, naming auth.login.uid instead of giving a fixed value.
        BatchRequests requests = new BatchRequests()
                .add(new ParamsRequest("auth.login").addParam("user_name", "u"))
                .add(new ParamsRequest("users.getInfo").setSupplier("uids", "auth.login.uid"), true);
        HttpRequest req = new ApiRequestBuilder(s, "UA").execute(new LoginBatchRequest(requests));

        assertEquals("POST", req.method);
        assertTrue(req.url, req.url.startsWith("https://api2.test/api/batch/execute"));
        String body = new String(req.body, StandardCharsets.UTF_8);
        // The POST body is form-encoded, so a dummy URL is put in front of it to let Uri's query
        // parser read its fields.
        Uri form = Uri.parse("http://x/?" + body);
        Uri uri = Uri.parse(req.url);
        assertEquals("APPKEY", uri.getQueryParameter("application_key"));
        // Application scope: although the session holds "SK", session_key appears in neither the
        // URL nor the body.
        assertNull(uri.getQueryParameter("session_key"));
        assertNull(form.getQueryParameter("session_key"));

        JSONArray methods = new JSONArray(form.getQueryParameter("methods"));
        assertEquals(2, methods.length());
        JSONObject login = methods.getJSONObject(0).getJSONObject("auth.login");
        assertEquals("u", login.getJSONObject("params").getString("user_name"));
        // The first call was added without the flag, so it has no onError key at all.
        assertFalse(login.has("onError"));
        JSONObject users = methods.getJSONObject(1).getJSONObject("users.getInfo");
        assertEquals("auth.login.uid", users.getJSONObject("supplyParams").getString("uids"));
        assertEquals("SKIP", users.getString("onError"));
    }

    @Test
    public void batchBuiltByAddKeepsOrder() throws Exception {
        ApiBatch batch = new ApiBatch("s").add(new ParamsRequest("a.one").addParam("k", "1"))
                .add(new ParamsRequest("b.two").addParam("k", "2"));
        HttpRequest req = new ApiRequestBuilder(session("SK"), "UA").execute(batch);
        // For this batch the methods array is read from the URL query, unlike the login batch,
        // whose methods travel in the POST body.
        JSONArray methods = new JSONArray(Uri.parse(req.url).getQueryParameter("methods"));
        assertTrue(methods.getJSONObject(0).has("a.one"));
        assertTrue(methods.getJSONObject(1).has("b.two"));
    }
}

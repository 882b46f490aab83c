/*
 * Drives ApiClient.executeRequest through an HttpStack that returns queued responses in order, and
 * checks each outcome: a 200 body comes back as a JSON result, an Invocation-Error header turns
 * the body into an ErrorResponseException that is also passed to the reporter, custom_error keys
 * map to ErrorType values, and a 500 without an error body becomes an HttpException.
 * ApiConfig.instance is static and set only once, so the queue and the report list are static too
 * and are cleared before every test.
 */
package ok.android.client;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ok.android.api.ApiConfig;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.HttpStack;
import ru.ok.api.AuthScope;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.net.error.HttpException;
import ru.ok.net.error.details.ErrorType;
import ru.ok.request.ParamsRequest;

/** How ApiClient turns answers into results and errors (ru.ok.net.error). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientErrorsTest {

    /**
     * Answers are served first in, first out; removeFirst on an empty queue throws
     * NoSuchElementException, so each test queues one answer per call it makes.
     */
    private static final Deque<HttpResponse> answers = new ArrayDeque<>();
    /**
     * Collects whatever the configured reporter receives, so a test can check which error was
     * reported.
     */
    private static final List<Throwable> reported = new ArrayList<>();

    /**
     * Builds a response from the status, an optional Invocation-Error header and the body as UTF-8
     * bytes with a matching length; the final lambda does nothing.
     */
    private static HttpResponse answer(int status, String invocationError, String body) {
        Map<String, String> headers = new HashMap<>();
        if (invocationError != null) {
            headers.put("Invocation-Error", invocationError);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return new HttpResponse(status, bytes.length, headers, new ByteArrayInputStream(bytes), () -> { });
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Every request, whatever it asks for, gets the next queued answer.
        HttpStack stack = request -> answers.removeFirst();
        // The config set by the first test stays for the rest of the run, which is why the stack
        // reads from the static queue instead of a per-test one.
        if (ApiConfig.instance == null) {
            // reported::add is the reporter argument, so errors ApiClient reports land in the
            // list.
            ApiConfig.instance = new ApiConfig(1, false, context, stack, () -> stack, null,
                    reported::add, item -> { });
        }
        answers.clear();
        reported.clear();
    }

    /** Application scope: no stored session is needed. */
    private static ParamsRequest request() {
        ParamsRequest r = new ParamsRequest("users.getInfo").addParam("uids", "1");
        r.authType = AuthScope.APPLICATION;
        return r;
    }

    private static void call() throws Exception {
        ApiClient.getInstance().executeRequest(request());
    }

    @Test
    public void successfulAnswerIsReturned() throws Exception {
        answers.add(answer(200, null, "{\"ok\":1}"));
        // The body {"ok":1} comes back as the result object.
        assertEquals(1, ApiClient.getInstance().executeRequest(request()).getJsonObject().getInt("ok"));
    }

    @Test
    public void invocationErrorBecomesErrorResponseAndIsReported() throws Exception {
        // Header and body agree on code 100; the exception exposes error_code, error_msg and
        // error_field, and with no custom_error its error info is null.
        answers.add(answer(200, "100", "{\"error_code\":100,\"error_msg\":\"PARAM : bad\",\"error_field\":\"uids\"}"));
        try {
            call();
            fail();
        } catch (ErrorResponseException e) {
            assertEquals(100, e.getErrorCode());
            assertEquals("PARAM : bad", e.getReason());
            assertEquals("uids", e.getErrorField());
            assertNull(e.getErrorInfo());
            // The reporter receives the same exception object that is thrown.
            assertSame(e, reported.get(0));
        }
    }

    @Test
    public void customErrorsMapToTheirTypes() throws Exception {
        // ver_redirect_url feeds getVerifyUrl, while the custom_error key auth.two_fa selects
        // ErrorType.AUTH_TWO_FA and supplies its verification_url.
        answers.add(answer(200, "403", "{\"error_code\":403,\"error_msg\":\"AUTH\",\"ver_redirect_url\":\"https://r\","
                + "\"custom_error\":{\"auth.two_fa\":{\"verification_url\":\"https://v\"}}}"));
        try {
            call();
            fail();
        } catch (ErrorResponseException e) {
            assertEquals(ErrorType.AUTH_TWO_FA, e.getErrorInfo().getType());
            assertEquals("https://v", e.getErrorInfo().getVerificationUrl());
            assertEquals("https://r", e.getVerifyUrl());
        }
        // An unrecognised custom_error key still yields error info, typed UNKNOWN.
        answers.add(answer(200, "1", "{\"error_code\":1,\"error_msg\":\"x\",\"custom_error\":{\"other\":{}}}"));
        try {
            call();
            fail();
        } catch (ErrorResponseException e) {
            assertEquals(ErrorType.UNKNOWN, e.getErrorInfo().getType());
        }
    }

    @Test
    public void badHttpStatusWithoutErrorBodyIsHttpException() throws Exception {
        // Status 500 with no Invocation-Error header and a body that is not JSON.
        answers.add(answer(500, null, "oops"));
        try {
            call();
            fail();
        } catch (HttpException e) {
            // The empty queue shows the single answer was taken, and a second request would have
            // found nothing queued.
            assertTrue(answers.isEmpty());
        }
    }
}

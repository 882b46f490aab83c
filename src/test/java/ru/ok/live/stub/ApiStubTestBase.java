package ru.ok.live.stub;

import org.junit.BeforeClass;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Base of tests that talk to the API: starts the API stand-in (stubs/server, ApiStub) once per test JVM on
 * the host and port of the app's API URL. The JVM reaches it through surefire's settings: a hosts file
 * mapping the host to this machine and a trust store holding the stand-in's certificate.
 */
public abstract class ApiStubTestBase {
    public static final String HOST = "api.ok.ru";
    public static final int PORT = 443;

    @BeforeClass
    public static void startApiStub() throws Exception {
        // Robolectric loads test classes once per sandbox, so the "once" mark lives in the system properties.
        synchronized (System.getProperties()) {
            if (System.getProperties().get(ApiStub.STARTED) == null) {
                System.getProperties().put(ApiStub.STARTED, bind().start());
            }
        }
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

    /** The SMS code the stand-in made for a phone, read as a run would. */
    protected static String smsCode(String phone) throws Exception {
        URL url = new URL("https://" + HOST + "/stub/sms?phone=" + URLEncoder.encode(phone, "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

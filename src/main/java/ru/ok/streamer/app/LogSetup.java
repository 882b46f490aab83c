/*
 * Sets up the OneLog logging library at startup and gives it a sender that uploads log files to
 * the API. initOnelog turns logging off, registers the app identity and a LogUploader, initialises
 * the holder and then installs a crash handler on the holder's logger. LogUploader posts a form
 * request whose "data" value LogFileBody writes as percent-encoded JSON, with the raw file bytes
 * inside an "items" array. The sender returns 0 on success, 1 when not logged in or for some API
 * errors, and 2 otherwise.
 */
package ru.ok.streamer.app;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.BufferedSink;
import okio.Source;

import ru.ok.api.request.builder.RequestException;
import ru.ok.streamer.account.AccountUtils;
import app.api.util.PercentEncodingStream;
import ok.android.client.ApiClient;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import app.net.request.UriParam;
import app.net.request2.FormRequest;
import net.jalvovia.method.HttpMethod;

import ru.ok.android.onelog.OneLogCrashHandler;
import ru.ok.android.onelog.OneLogHolder;
import ru.ok.android.onelog.OneLogSetup;

public class LogSetup {
    public static void initOnelog(Context context) {
        OneLogHolder.enabled = false;
        OneLogSetup.initialize(context, "ru.ok.live", "1.6.18", 243, new LogUploader(context));
        OneLogHolder.init(context);
        // This reads OneLogHolder.logger, so it has to run after OneLogHolder.init.
        OneLogCrashHandler.install(OneLogHolder.logger);
    }

    /**
     * The file's bytes go verbatim between the array brackets, so the file must already hold
     * comma-separated JSON items for the output to be valid JSON.
     */
    public static class LogFileBody implements UriParam.ValueWriter {
        final File f;
        final String application;
        final String platform;

        public LogFileBody(File f, String application, String platform) {
            this.f = f;
            this.application = application;
            this.platform = platform;
        }

        @Override
        public void write(DataOutputStream dos) throws IOException, RequestException {
            // The sink wraps the percent-encoding stream, so every JSON byte and every file byte
            // is encoded before it reaches dos.
            BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(new PercentEncodingStream(dos)));

            com.squareup.moshi.JsonWriter writer = com.squareup.moshi.JsonWriter.of(sink);
            writer.beginObject();
            Source source;

            try {
                source = okio.Okio.source(f);
            } catch (FileNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                throw new RequestException("nothing to send", e);
            }

            try {
                writer.name("application");
                writer.value(application);

                writer.name("platform");
                writer.value(platform);

                writer.name("items");
                writer.beginArray();
                // This flushes the JSON written so far, up to "[", before the raw file bytes are
                // added to the same sink.
                writer.flush();

                // This copies exactly f.length() bytes; okio throws EOFException if the file runs
                // out first.
                sink.write(source, f.length());

                writer.endArray();
            } finally {
                source.close();
            }

            writer.endObject();
            writer.flush();
        }
    }

    private static class LogUploader implements OneLogSetup.Sender {

        final Context context;

        @Override
        public int send(String collector, String application, String platform, File log) {
            // Without a logged-in account this returns 1 and never contacts the server.
            if (!AccountUtils.isLoggedIn(context)) {
                return 1;
            }

            int result;

            try {
                FormRequest request = new FormRequest("log.externalLog");
                request.setHttpMethod(HttpMethod.POST);
                request.addParam("collector", collector);
                request.addUriParam(new UriParam(true, "data", null, new LogFileBody(log, application, platform)));

                ApiClient.getInstance().send(request);
                return 0;
            } catch (ErrorResponseException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // These four server error codes map to 1. Any other code falls through to 2.
                switch (e.getCode()) {
                    case 2:
                    case 453:
                    case 102:
                    case 103:
                        return 1;
                }
                result = 2;
            } catch (RequestException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return 2;
            } catch (ApiException e) {
                return 1;
            }

            return result;
        }

        private LogUploader(Context context) {
            this.context = context;
        }
    }
}

/*
 * Sets up log collection and uploading, and sends collected log files to the server. init marks
 * the class ready, configures OneLogUploader with a LogUploadHandler, then starts OneLogger and
 * registers it with the dispatcher; checkInit lets other code assert that this ran. For each
 * upload, LogUploadHandler builds a POST "log.externalLog" request whose "data" part is streamed
 * by LogDataWriter. The upload outcome is returned as a number: 0, 1 or 2.
 */
package ru.ok.streamer.app;

import android.content.Context;

import okio.Okio;
import okio.Source;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import ok.android.client.ApiClient;
import ru.ok.android.onelog.OneLogDispatcher;
import ru.ok.android.onelog.OneLogUploader;
import ru.ok.android.onelog.OneLogger;
import ru.ok.api.RequestBodyPart;
import ru.ok.api.errors.ApiErrorException;
import ru.ok.api.errors.TransportException;
import ru.ok.api.request.ApiRequest;
import ru.ok.api.request.transport.ApiTransportException;
import ru.ok.api.request.transport.http.HttpMethod;
import ru.ok.api.util.OutputStreamAdapter;
import ru.ok.log.Logger;
import ru.ok.streamer.account.AccountUtils;

public class AppLogging {

    /**
     * Set by init and never reset; checkInit reads it.
     */
    public static boolean initDone = false;

    public static void init(Context context) {
        initDone = true;
        OneLogger.debug = false;
        {
            final String platformName = "ru.ok.live";
            // The platform name, version string and 209 are passed as given; the handler created
            // here receives every upload callback.
            OneLogUploader.init(context, platformName, "1.4.0",
                    209, new LogUploadHandler(context));
        }
        OneLogger.init(context);
        OneLogDispatcher.register(OneLogger.instance);
    }

    /**
     * Throws AssertionError if init has not been called yet.
     */
    public static void checkInit() {
        if (!initDone)
            throw new AssertionError("!initDone");
    }

    /**
     * Streams a JSON object with "application", "platform" and "items" fields, where the body of
     * "items" is the raw content of the file.
     */
    public static class LogDataWriter implements RequestBodyPart.Writer {
        final File file;
        final String application;
        final String platform;

        public LogDataWriter(File file, String application, String platform) {
            this.file = file;
            this.application = application;
            this.platform = platform;
        }

        @Override
        public void write(DataOutputStream stream) throws IOException, ApiTransportException {
            final okio.BufferedSink bs = Okio.buffer(Okio.sink(new OutputStreamAdapter(stream)));
            com.squareup.moshi.JsonWriter out = com.squareup.moshi.JsonWriter.of(bs);
            out.beginObject();
            Source source;
            try {
                source = Okio.source(file);
            } catch (FileNotFoundException e) {
                // A missing file is recorded to Crashlytics and turned into ApiTransportException,
                // so the request cannot be written.
                FirebaseCrashlytics.getInstance().recordException(e);
                throw new ApiTransportException("nothing to send", e);
            }
            try {
                out.name("application").value(application);
                out.name("platform").value(platform);
                out.name("items").beginArray();
                // Flush so the fields and the opening bracket reach the sink before the file bytes
                // are appended after them.
                out.flush();
                // The file bytes are copied verbatim, with no escaping or separators added, so the
                // array body is exactly the file content.
                bs.write(source, file.length());
                // The JsonWriter has seen no array elements, so it closes with a bare "]".
                out.endArray();
            } finally {
                // The file source is closed even when writing fails; the JSON object is only
                // closed on success.
                source.close();
            }
            out.endObject();
            out.flush();
        }
    }

    private static class LogUploadHandler implements OneLogUploader.UploadHandler {
        final Context context;

        private LogUploadHandler(Context context) {
            this.context = context;
        }

        @Override
        public int upload(String collector, String application, String platform, File file) {
            if (!AccountUtils.hasSession(context))
                return 1;

            try {
                final ApiRequest apiRequest = new ApiRequest("log.externalLog")
                        .method(HttpMethod.POST)
                        .param("collector", collector)
                        .part(new RequestBodyPart(
                                true,
                                "data",
                                null,
                                new LogDataWriter(file, application, platform)));
                ApiClient.getInstance().execute(apiRequest);
                Logger.debug("Upload ok");
                // 0 means the request executed without an exception.
                return 0;
            } catch (ApiErrorException le) {
                FirebaseCrashlytics.getInstance().recordException(le);
                Logger.error(le);
                // Errors 2, 453, 102 and 103 map to 1; every other API error code maps to 2.
                switch (le.getErrorCode()) {
                    case 2:
                    case 453:
                    case 102:
                    case 103:
                        return 1;
                    default:
                        return 2;
                }
            } catch (ApiTransportException e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
                Logger.error(e1);
                return 2;
            } catch (TransportException e) {
                Logger.error(e);
                // Unlike the other failures, this one is logged but not sent to Crashlytics.
                return 1;
            }
        }
    }
}

/*
 * Sets up OneLog so that its log files are uploaded through the authorized API method
 * log.externalLog. setup gives the uploader a LogSender, then starts OneLog and registers its
 * writer. For each file, the sender builds a POST request. Its data parameter is streamed by
 * LogBodyWriter as a percent-encoded JSON object that wraps the file's contents as the items
 * array. Failures are mapped to numeric result codes.
 */
package ru.ok.streamer.app;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.moshi.JsonWriter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ok.android.client.ApiClient;
import app.net.request.RequestParam;
import ru.ok.net.error.ApiException;
import core.android.api.error.ProtocolException;
import core.android.api.request.ApiRequest2;
import core.android.api.request.http.ApiCallException;
import app.http.method.HttpMethod;
import util.PercentEncodingStream;
import ru.ok.streamer.account.AccountUtils;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogRegistry;
import ru.ok.android.onelog.OneLogUploader;

public class OneLogSetup {

    /**
     * send returns 0 on success. It returns 1 when the user is not logged in, on protocol error
     * codes 2, 453, 102 or 103, or on any other ApiException. It returns 2 on any other protocol
     * error and on ApiCallException.
     */
    private static class LogSender implements OneLogUploader.Sender {

        final Context context;

        private LogSender(Context context) {
            this.context = context;
        }

        @Override
        public int send(String collector, String application, String platform, File logFile) {
            // This check runs before any request is built, so nothing is sent without a logged-in
            // account.
            if (!AccountUtils.isLoggedIn(context)) return 1;
            try {
                ApiRequest2 request = new ApiRequest2("log.externalLog");
                request.setMethod(HttpMethod.POST);
                request.addParam("collector", collector);
                // The data parameter has a null value; its body comes from the LogBodyWriter
                // instead.
                request.addParam(new RequestParam(true, "data", null, new LogBodyWriter(logFile, application, platform)));
                ApiClient.getInstance().executeAuthorized(request);
                return 0;
            } catch (ProtocolException protocolException) {
                FirebaseCrashlytics.getInstance().recordException(protocolException);
                int errorCode = protocolException.getErrorCode();
                // Each protocol error is first recorded to Crashlytics. Then, for example, code
                // 453 yields 1, while any code outside this list yields 2.
                if (errorCode == 2 ||
                        errorCode == 453 ||
                        errorCode == 102 || errorCode == 103) {
                    return 1;
                }
                return 2;
            } catch (ApiCallException apiCallException) {
                FirebaseCrashlytics.getInstance().recordException(apiCallException);
                return 2;
            } catch (ApiException apiException) {
                return 1;
            }
        }
    }

    public static class LogBodyWriter implements RequestParam.ValueWriter {

        final File file;
        final String application;
        final String platform;

        public LogBodyWriter(File file, String application, String platform) {
            this.file = file;
            this.application = application;
            this.platform = platform;
        }

        @Override
        public void write(DataOutputStream outputStream) throws IOException, ApiCallException {
            // Everything the JSON writer emits, including the raw copy of the file, passes through
            // PercentEncodingStream before reaching the request stream.
            BufferedSink sink = Okio.buffer(Okio.sink(new PercentEncodingStream(outputStream)));
            JsonWriter writer = JsonWriter.of(sink);
            writer.beginObject();
            Source fileSource;
            // A missing file is recorded to Crashlytics and rethrown as ApiCallException, which
            // ends the write.
            try {
                fileSource = Okio.source(file);
            } catch (FileNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                throw new ApiCallException("nothing to send", e);
            }
            try {
                writer.name("application");
                writer.value(application);
                writer.name("platform");
                writer.value(platform);
                writer.name("items");
                writer.beginArray();
                // Flushing pushes the pending name and opening bracket into the sink, so the raw
                // file bytes written next land after them.
                writer.flush();
                // the log file already holds the array items and is copied as is
                sink.write(fileSource, file.length());
                // The items went straight to the sink, bypassing the writer, so the writer still
                // sees an open array to close.
                writer.endArray();
            } finally {
                // The file source is closed even if copying fails. In that case the exception
                // propagates, and the closing brace and final flush never run.
                fileSource.close();
            }
            writer.endObject();
            // This flush pushes the buffered JSON through the encoding stream; the sink and output
            // stream are left open.
            writer.flush();
        }
    }

    /**
     * Debug output is turned off first. Then the uploader gets the app identifiers and the sender
     * before OneLog starts and its writer is registered.
     */
    public static void setup(Context context) {
        OneLog.debug = false;
        OneLogUploader.init(context, "ru.ok.live", "1.6.20", 245, new LogSender(context));
        OneLog.init(context);
        OneLogRegistry.register(OneLog.writer);
    }

}

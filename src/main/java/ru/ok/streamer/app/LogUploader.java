/*
 * Sets up OneLog and supplies the uploader that OneLogUploads calls for each log file.
 * UploadCallback posts the file to "log.externalLog" as a multipart "data" parameter. It returns
 * OK, RETRY or REJECTED, which the upload library uses to decide what happens to the file.
 * LogFileBody streams the file into a JSON body without parsing it.
 */
package ru.ok.streamer.app;

import android.content.Context;

import com.squareup.moshi.JsonWriter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ok.android.client.ApiClient;
import ok.android.utils.CrashlyticsLogSink;
import ok.android.utils.LogSink;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogUploads;
import ru.ok.api.RequestParam;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.request.ParamsRequest;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.params.transport.ApiTransport;
import ru.ok.api.utils.WrappedOutputStream;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

public class LogUploader {
    private static final LogSink reporter = new CrashlyticsLogSink();

    public static void initLogging(Context context) {
        OneLog.debug = false;
        // Registers UploadCallback, which holds the given context, as the uploader. It is
        // registered before OneLog.init.
        OneLogUploads.init(context, "ru.ok.live", "1.6.46", 1088, new UploadCallback(context));
        OneLog.init(context);
    }

    private static class UploadCallback implements OneLogUploads.Uploader {

        final Context appContext;

        private UploadCallback(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public int upload(String collector, String collectorId, String build, File file) {
            // Without a stored session key the file is rejected and no request is sent.
            if (!AccountUtils.isLoggedIn(appContext)) {
                return OneLogUploads.RESULT_REJECTED;
            }
            try {
                // collectorId is passed to LogFileBody as its application field and build as its
                // platform field.
                ParamsRequest request = new ParamsRequest("log.externalLog")
                        .setHttpMethod(ApiTransport.POST)
                        .addParam("collector", collector)
                        .addParam(new RequestParam(true, "data", null, new LogFileBody(file, collectorId, build)));
                ApiClient.getInstance().execute(request);
                DebugLog.debug("Upload ok");
                return OneLogUploads.RESULT_OK;
            } catch (ErrorResponseException e) {
                reporter.logException(e);
                DebugLog.error(e);
                // these error codes give the same result as not being logged in
                switch (e.getErrorCode()) {
                    case 2:
                    case 453:
                    case 102:
                    case 103:
                        return OneLogUploads.RESULT_REJECTED;
                }
                return OneLogUploads.RESULT_RETRY;
            } catch (RequestException e) {
                reporter.logException(e);
                DebugLog.error(e);
                return OneLogUploads.RESULT_RETRY;
            } catch (ApiException e) {
                DebugLog.error(e);
                return OneLogUploads.RESULT_REJECTED;
            }
        }
    }

    /**
     * Writes the log file as the "items" array of a JSON object.
     */
    public static class LogFileBody implements RequestParam.ValueWriter {

        final File file;
        final String application;
        final String platform;

        public LogFileBody(File file, String application, String platform) {
            this.file = file;
            this.application = application;
            this.platform = platform;
        }

        @Override
        public void write(DataOutputStream os) throws RequestException, IOException {
            BufferedSink sink = Okio.buffer(Okio.sink(new WrappedOutputStream(os)));
            JsonWriter json = JsonWriter.of(sink);
            Source source;
            json.beginObject();
            try {
                // The file is opened after beginObject. If it is missing, a RequestException is
                // thrown before anything is flushed to the stream.
                source = Okio.source(file);
            } catch (FileNotFoundException e) {
                reporter.logException(e);
                throw new RequestException("nothing to send", e);
            }
            try {
                json.name("application").value(application);
                json.name("platform").value(platform);
                json.name("items").beginArray();
                // The flush pushes the pending name and "[" into the sink before the raw bytes.
                // Without it the file content would come before them.
                json.flush();
                // Copies exactly file.length() bytes. Okio throws EOFException if the file turns
                // out shorter than that.
                sink.write(source, file.length());
                json.endArray();
            } finally {
                // The file is closed even when the copy fails.
                source.close();
            }
            json.endObject();
            json.flush();
        }
    }
}

/*
 * Runs one API request on the shared NetworkExecutor and reports the outcome to a LoadCallback
 * through a MainThreadCallback wrapper. execute() queues the task. run() then calls the API
 * client, passes the JSON body through the converter and reports success. On failure it reports
 * the error without converting. Exceptions other than ApiException are also logged with the tag to
 * the crash log sink before they are reported.
 */
package ru.ok.streamer.api;

import ok.android.client.ApiClient;
import ok.android.utils.CrashlyticsLogSink;

import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.request.BaseRequest;
import ru.ok.streamer.paging.Function;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.MainThreadCallback;
import ru.ok.streamer.executor.NetworkExecutor;

public class ApiTask<T> implements Runnable {
    private final String tag;
    public final BaseRequest request;
    public final MainThreadCallback<T> resultHandler;
    private final Function<JsonBody, T> converter;

    /**
     * The converter returns the JSON body unchanged, so the callback receives the raw response.
     */
    public static ApiTask<JsonBody> create(BaseRequest request, LoadCallback<JsonBody> loadCallback, String tag) {
        return new ApiTask<>(request, loadCallback, ApiTask.<JsonBody>identity(), tag);
    }

    public ApiTask(BaseRequest request, LoadCallback<T> loadCallback, Function<JsonBody, T> converter, String tag) {
        this.request = request;
        this.resultHandler = new MainThreadCallback<>(loadCallback);
        this.converter = converter;
        this.tag = tag;
    }

    public ApiTask<T> execute() {
        NetworkExecutor.executor.execute(this);
        return this;
    }

    @Override
    public void run() {
        JsonBody response;
        try {
            response = ApiClient.getInstance().execute(request);
        } catch (ApiException apiEx) {
            resultHandler.onError(apiEx);
            return;
        } catch (Exception others) {
            new CrashlyticsLogSink().logException(new RuntimeException("api failed " + tag, others));
            resultHandler.onError(others);
            return;
        }

        // Reached only after the request returned; exceptions thrown by the converter are outside
        // the try block above, so they produce no callback.
        T converted = converter.call(response);
        resultHandler.onSuccess(converted);
    }

    private static <T> Function<T, T> identity() {
        return new Function<T, T>() {
            @Override
            public T call(T t) {
                return t;
            }
        };
    }
}

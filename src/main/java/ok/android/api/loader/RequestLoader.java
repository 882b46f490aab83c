/*
 * Runs one API request on the loader thread and wraps either the response body or the failure in a
 * LoadResult.
 */
package ok.android.api.loader;

import android.content.Context;

import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;
import ru.ok.request.BaseRequest;

public class RequestLoader extends BaseLoader<LoadResult<JsonBody>> {
    private final BaseRequest request;

    @Override
    public LoadResult<JsonBody> loadInBackground() {
        // Each background run executes the request again. The result held by BaseLoader only
        // serves redelivery.
        return load();
    }

    public RequestLoader(BaseRequest request, Context context) {
        super(context);
        this.request = request;
    }

    public LoadResult<JsonBody> load() {
        ApiClient client = ApiClient.getInstance();
        try {
            JsonBody body = client.execute(request);
            return new LoadResult<>(body);
        } catch (ApiException e) {
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            if (errorType == ErrorType.SERVER_RETURN_ERROR && e instanceof ErrorResponseException) {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            }

            return new LoadResult<>(null, new LoadError(errorType, serverErrorType));
        }
    }
}

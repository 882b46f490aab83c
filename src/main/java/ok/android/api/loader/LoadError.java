/*
 * Pairs an error type with optional server error details. The no-argument form leaves both null,
 * and RequestLoader fills details only for errors the server returned.
 */
package ok.android.api.loader;

import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ServerErrorType;

public class LoadError {
    private ErrorType type;
    private ServerErrorType details;

    public LoadError(ErrorType errorType, ServerErrorType details){
        type = errorType;
        this.details = details;
    }

    public LoadError(){
        type = null;
    }

    public ErrorType getType(){
        return type;
    }

    public ServerErrorType getDetails(){
        return details;
    }
}

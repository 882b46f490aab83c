/*
 * Base for commands that read parameters from one Bundle and write results into another, returning
 * an int status. execute() copies the command name into the result bundle and runs the subclass's
 * run(). On any exception it logs it, fills the result bundle with a classified error and returns
 * 2. fillErrorBundle and the static getters use the same keys, so a receiver can read back the
 * error type, server error type and custom error info.
 */
package ru.ok.streamer.api.command;

import android.content.Context;
import android.os.Bundle;

import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import ru.ok.net.error.ErrorResponseException;
import ru.ok.net.error.details.ErrorInfo;
import ru.ok.json2.DebugLog;

public abstract class Command {

    protected abstract int run(Context context, Bundle commandBundle, Bundle receiverBundle) throws Exception;

    protected static Bundle commandBundle(String commandName) {
        return newCommandBundle(commandName, false);
    }

    /**
     * commandBundle() always passes false for the SCHEDULE flag.
     */
    protected static Bundle newCommandBundle(String commandName, boolean schedule) {
        Bundle b = new Bundle();
        b.putString("COMMAND_NAME", commandName);
        b.putBoolean("SCHEDULE", schedule);
        return b;
    }

    public final int execute(Context context, Bundle src, Bundle dst) {
        try {
            // Copied before run(), so the result bundle names its command whether run() succeeds
            // or throws.
            dst.putString("COMMAND_NAME", src.getString("COMMAND_NAME"));
            return run(context, src, dst);
        } catch (Exception e) {
            logFailure(e);
            if (dst != null) {
                fillErrorBundle(dst, e);
            }
            // 2 is the status for any exception; other status codes come only from run().
            return 2;
        }
    }

    protected void logFailure(Exception e) {
        DebugLog.error(e, "Failed to run command " + getClass().getSimpleName());
    }

    public static Bundle fillErrorBundle(Bundle commandBundle, Exception ex) {
        ErrorType errorType = ErrorUtils.getErrorType(ex);
        commandBundle.putSerializable("ERROR_TYPE", errorType);
        // The cast to ErrorResponseException happens only for SERVER_RETURN_ERROR, so the
        // server-specific keys appear only then; other errors carry just ERROR_TYPE.
        if (errorType == ErrorType.SERVER_RETURN_ERROR) {
            ErrorResponseException errEx = (ErrorResponseException) ex;
            ServerErrorType serverErrorType = ErrorUtils.getServerErrorType(errEx);
            commandBundle.putSerializable("SERVER_ERROR_TYPE", serverErrorType);
            // Login errors add the failing field and data, and unverified users add a verification
            // URL; other server error types add neither.
            if (serverErrorType == ServerErrorType.AUTH_LOGIN) {
                commandBundle.putString("EXTRA_ERROR_FIELD", errEx.getErrorField());
                commandBundle.putString("EXTRA_ERROR_DATA", errEx.getData());
            }
            if (serverErrorType == ServerErrorType.USER_NO_VERIFICATION) {
                commandBundle.putString("EXTRA_VERIFY_URL", errEx.getVerifyUrl());
            }
            ErrorInfo errInfo = errEx.getErrorInfo();
            if (errInfo != null) {
                commandBundle.putParcelable("EXTRA_CUSTOM_ERROR", errInfo);
            }
        }
        return commandBundle;
    }

    public static ErrorType getErrorType(Bundle commandBundle) {
        return (ErrorType) commandBundle.getSerializable("ERROR_TYPE");
    }

    public static ErrorInfo getCustomError(Bundle commandBundle) {
        return commandBundle.getParcelable("EXTRA_CUSTOM_ERROR");
    }

    public static ServerErrorType getServerErrorType(Bundle commandBundle) {
        return (ServerErrorType) commandBundle.getSerializable("SERVER_ERROR_TYPE");
    }
}

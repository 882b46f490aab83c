/*
 * Turns failures into error categories and string resources for the UI. getErrorType sorts an
 * exception into an ErrorType. For server errors, getServerErrorType picks a ServerErrorType from
 * the error code and then from substrings of the reason text, and toApiError packs both into a
 * LoadError. The message-resource methods map those pairs to strings, falling back to
 * R.string.error. The toast and snackbar helpers show the strings, taking the pair from arguments
 * or from a result Bundle through Command. A ServerErrorType is looked at only when the ErrorType
 * is SERVER_RETURN_ERROR.
 */
package ok.android.utils.error;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import ok.android.api.loader.LoadError;
import ru.ok.live.R;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.net.error.GenericApiException;
import ru.ok.streamer.api.command.Command;

public final class ErrorUtils {

    /**
     * Only two exception classes are recognised, and the GenericApiException test runs first, so
     * an exception matching both is classified TRANSPORT. Anything else becomes GENERAL, including
     * null, because instanceof is false for null.
     */
    public static ErrorType getErrorType(Exception e) {
        if (e instanceof GenericApiException) {
            return ErrorType.TRANSPORT;
        } else if (e instanceof ErrorResponseException) {
            return ErrorType.SERVER_RETURN_ERROR;
        } else {
            return ErrorType.GENERAL;
        }
    }

    /**
     * The error code picks a reason parser, and that parser checks the reason text; an unlisted
     * code such as 500 gives UNKNOWN without reading the reason. Example: code 455 with reason
     * "FRIEND_RESTRICTION : errors.privacy" gives FRIEND_PRIVACY_RESTRICTION.
     */
    public static ServerErrorType getServerErrorType(ErrorResponseException e) {
        String reason = e.getReason();
        switch (e.getErrorCode()) {
            case 401:
                return loginErrorType(reason);
            case 455:
                return friendPrivacyErrorType(reason);
            case 456:
                return groupVideoErrorType(reason);
            case 4:
                return registrationErrorType(reason);
            case 403:
                return userVerificationErrorType(reason);
            default:
                return ServerErrorType.UNKNOWN;
        }
    }

    /**
     * serverErrorType stays null for every category other than SERVER_RETURN_ERROR, so users of
     * the LoadError must check the ErrorType before relying on it.
     */
    public static LoadError toApiError(Exception e) {
        ErrorType errorType = getErrorType(e);

        ServerErrorType serverErrorType = null;
        // The instanceof test guards the cast; with getErrorType as written it holds whenever the
        // type is SERVER_RETURN_ERROR.
        if (errorType == ErrorType.SERVER_RETURN_ERROR && e instanceof ErrorResponseException) {
            serverErrorType = getServerErrorType((ErrorResponseException) e);
        }

        return new LoadError(errorType, serverErrorType);
    }

    /**
     * Scans in list order and returns the resource of the first recognised validation key.
     * R.string.error doubles as the "not recognised" marker, so unknown keys are skipped. Example:
     * ["x", "validate.min_length", "validate.used"] returns R.string.validate_min_length, and an
     * empty list returns defaultMessageRes. Elements must be non-null because a switch on a null
     * String throws NullPointerException.
     */
    public static int getFirstValidationMessageRes(List<String> messages, int defaultMessageRes) {
        int l = messages.size();
        for(int i=0; i<l; i++) {
            String msg = messages.get(i);
            int res = validationMessageRes(msg);
            if(res != R.string.error)
                return res;
        }
        return defaultMessageRes;
    }

    /**
     * Same first-match scan as getFirstValidationMessageRes, but over the unique-name keys; for
     * example, ["foo", "errors.uniqueName.empty"] gives R.string.errors_uniqueName_empty.
     */
    public static int getFirstUniqueNameMessageRes(List<String> messages, int defaultMessageRes) {
        int l = messages.size();
        for(int i=0; i<l; i++) {
            String msg = messages.get(i);
            int res = uniqueNameMessageRes(msg);
            if(res != R.string.error)
                return res;
        }
        return defaultMessageRes;
    }

    /**
     * Exact, case-sensitive match. Any other text maps to R.string.error, including a longer
     * string that merely contains a key, such as "validate.used.x".
     */
    public static int validationMessageRes(String msg) {
        switch(msg) {
            case "validate.max_length":
                return R.string.validate_max_length;
            case "validate.min_length":
                return R.string.validate_min_length;
            case "validate.same_characters":
                return R.string.validate_same_characters;
            case "validate.used":
                return R.string.validate_used;
            case "validate.empty_password":
                return R.string.validate_empty_password;
            case "validate.no_special_chars":
                return R.string.validate_no_special_chars;
            case "validate.no_digits":
                return R.string.validate_no_digits;
            case "validate.personal_data":
                return R.string.validate_personal_data;
            case "validate.same_case":
                return R.string.validate_same_case;
            case "validate.auth_data":
                return R.string.validate_auth_data;
            case "validate.forbidden_chars":
                return R.string.validate_forbidden_chars;
            case "validate.stop_list":
                return R.string.validate_stop_list;
            default:
                return R.string.error;
        }
    }

    /**
     * Keys are compared exactly, so the mixed "user-uniquename" and "uniqueName" spellings must
     * stay as written; anything else gives R.string.error.
     */
    public static int uniqueNameMessageRes(String msg) {
        switch(msg) {
            case "errors.user-uniquename.yet-exists":
                return R.string.errors_user_uniquename_yet_exists;
            case "errors.uniqueName.empty":
                return R.string.errors_uniqueName_empty;
            case "errors.uniqueName.wrong":
                return R.string.errors_uniqueName_wrong;
            case "errors.uniqueName.min_length":
                return R.string.errors_uniqueName_min_length;
            case "errors.uniqueName.max_length":
                return R.string.errors_uniqueName_max_length;
            default:
                return R.string.error;
        }
    }

    /**
     * Used for code 456. The reason is matched by substring, so text before or after the key still
     * matches.
     */
    @NonNull
    private static ServerErrorType groupVideoErrorType(String reason) {
        // TextUtils.isEmpty treats null and "" alike, and both give UNKNOWN before contains is
        // ever called.
        if (TextUtils.isEmpty(reason)) {
            return ServerErrorType.UNKNOWN;
        }

        if (reason.contains("errors.group.cannot_create_video")) {
            return ServerErrorType.GROUP_VIDEO_CANNOT_CREATE;
        }
        return ServerErrorType.UNKNOWN;
    }

    /**
     * Used for code 455. The key includes the "FRIEND_RESTRICTION : " prefix, so the spacing
     * around the colon must match exactly.
     */
    @NonNull
    private static ServerErrorType friendPrivacyErrorType(String reason) {
        if (TextUtils.isEmpty(reason)) {
            return ServerErrorType.UNKNOWN;
        }

        if (reason.contains("FRIEND_RESTRICTION : errors.privacy")) {
            return ServerErrorType.FRIEND_PRIVACY_RESTRICTION;
        }

        return ServerErrorType.UNKNOWN;
    }

    /**
     * Used for code 403; like the other isEmpty-guarded parsers, a null or empty reason gives
     * UNKNOWN.
     */
    @NonNull
    private static ServerErrorType userVerificationErrorType(String reason) {
        if (TextUtils.isEmpty(reason)) {
            return ServerErrorType.UNKNOWN;
        }

        if (reason.contains("AUTH_LOGIN_WEB_HUMAN_CHECK : Need user verification")) {
            return ServerErrorType.USER_NO_VERIFICATION;
        }

        return ServerErrorType.UNKNOWN;
    }

    /**
     * Used for code 401. Checks run top to bottom and the first substring hit wins, so a reason
     * containing both "AUTH_LOGIN : BLOCKED" and "AUTH_LOGIN : LOGOUT_ALL" yields USER_BLOCKED;
     * keep that in mind when reordering.
     */
    @NonNull
    private static ServerErrorType loginErrorType(String reason) {
        // Only null is screened here; an empty reason falls through every check to UNKNOWN.
        if (reason == null) return ServerErrorType.UNKNOWN;
        if (reason.contains("not.found.user") || reason.contains("AUTH_LOGIN : BLOCKED")) {
            return ServerErrorType.USER_BLOCKED;
        }

        if (reason.contains("AUTH_LOGIN : INVALID_CREDENTIALS")) {
            return ServerErrorType.AUTH_LOGIN;
        }

        if (reason.contains("errors.userActivity.restricted")) {
            return ServerErrorType.USER_RESTRICTED;
        }

        if (reason.contains("AUTH_LOGIN : NOT_ACIVATED")) {
            return ServerErrorType.ACCOUNT_NOT_ACTIVATED;
        }

        if (reason.contains("AUTH_LOGIN : LOGOUT_ALL")) {
            return ServerErrorType.LOGOUT_ALL;
        }

        if (reason.contains("error.social.registration.unavailable")) {
            return ServerErrorType.GOOGLE_REGISTRATION_UNAVAILABLE;
        }

        if (reason.contains("error.registration.not.available")) {
            return ServerErrorType.REGISTRATION_UNAVAILABLE;
        }

        if (reason.contains("error.wrong.code")) {
            return ServerErrorType.REGISTRATION_UNAVAILABLE;
        }

        if (reason.contains("contact.invalidated")) {
            return ServerErrorType.REGISTRATION_CONTACT_INVALIDATED;
        }

        // Unlike the substring checks above, this one needs the whole reason to match. "AUTH_LOGIN
        // : errors.user.password.wrong" gives WRONG_PASSWORD, but the same text with anything
        // appended gives UNKNOWN. Calling equals on the literal also tolerates null.
        if("AUTH_LOGIN : errors.user.password.wrong".equals(reason)) {
            return ServerErrorType.WRONG_PASSWORD;
        }

        return ServerErrorType.UNKNOWN;
    }

    /**
     * Used for code 4. The first substring hit wins, so a reason containing
     * "errors.userActivity.restricted" yields USER_RESTRICTED even if it also names a taken unique
     * name.
     */
    @NonNull
    private static ServerErrorType registrationErrorType(String reason) {
        if (reason == null) return ServerErrorType.UNKNOWN;
        if (reason.contains("errors.userActivity.restricted")) {
            return ServerErrorType.USER_RESTRICTED;
        }

        if (reason.contains("errors.user-uniquename.yet-exists")) {
            return ServerErrorType.USER_NO_UNIQUE_NAME;
        }

        if (reason.contains("errors.group.cannot_create_video")) {
            return ServerErrorType.GROUP_VIDEO_CANNOT_CREATE;
        }

        // The "REQUEST : " prefix is part of the match, so a bare "errors.user.password.yet" gives
        // UNKNOWN.
        if (reason.contains("REQUEST : errors.user.password.yet")) {
            return ServerErrorType.THE_PASSWORD_HAS_ALREADY_BEEN_USED;
        }

        return ServerErrorType.UNKNOWN;
    }

    /**
     * Message for a category alone. The three connectivity categories share one summary, and
     * SERVER_RETURN_ERROR gets a general server summary. Null, GENERAL and SERVER_BAD_RESPONSE
     * fall back to R.string.error.
     */
    public static int getErrorMessageRes(ErrorType errorType) {
        if (errorType != null) {
            switch (errorType) {
                case TRANSPORT:
                case NO_INTERNET:
                case SERVER_NOT_FOUND:
                    return R.string.no_internet_error_summary;
                case SERVER_RETURN_ERROR:
                    return R.string.server_return_error_summary;
            }
        }
        return R.string.error;
    }

    /**
     * Specific message for a server error kind. UNKNOWN has no case and ends at R.string.error.
     * The argument must be non-null, because a switch on a null enum throws NullPointerException.
     */
    public static int getServerErrorMessageRes(ServerErrorType errorType) {
        switch (errorType) {
            case AUTH_LOGIN:
                return R.string.server_return_error_auth_login;
            case USER_BLOCKED:
                return R.string.server_return_error_user_blocked_summary;
            case LOGOUT_ALL:
                return R.string.server_return_error_user_logout_all;
            case USER_RESTRICTED:
                return R.string.server_return_error_user_restricted;
            case USER_NO_UNIQUE_NAME:
                return R.string.server_return_error_user_no_unique;
            case USER_NO_VERIFICATION:
                return R.string.server_return_error_user_no_verification;
            case GROUP_VIDEO_CANNOT_CREATE:
                return R.string.server_return_error_group_video_cannot_create;
            case ACCOUNT_NOT_ACTIVATED:
                return R.string.server_return_error_not_activated;
            case WRONG_PASSWORD:
                return R.string.wrong_password;
            case THE_PASSWORD_HAS_ALREADY_BEEN_USED:
                return R.string.the_password_has_already_been_used;
            case GOOGLE_REGISTRATION_UNAVAILABLE:
                return R.string.google_registration_unavailable;
            case REGISTRATION_UNAVAILABLE:
                return R.string.registration_unavailable;
            case REGISTRATION_CONTACT_INVALIDATED:
                return R.string.registration_unavailable_now;
            case FRIEND_PRIVACY_RESTRICTION:
                return R.string.friend_privacy_restriction_error;
        }
        return R.string.error;
    }

    /**
     * Combines both lookups. The ServerErrorType is read only for SERVER_RETURN_ERROR, so it may
     * be null for other categories. Unlike the one-argument overload, errorType itself must be
     * non-null here.
     */
    public static int getErrorMessageRes(ErrorType errorType, ServerErrorType serverErrorType) {
        switch (errorType) {
            case TRANSPORT:
            case NO_INTERNET:
            case SERVER_NOT_FOUND:
                return R.string.no_internet_error_summary;
            case SERVER_RETURN_ERROR:
                return getServerErrorMessageRes(serverErrorType);
        }
        return R.string.error;
    }

    public static void showErrorToast(Context context, Bundle resultData) {
        // Type and server kind come from the result Bundle through Command, and the server kind is
        // fetched only on the server-error branch.
        ErrorType type = Command.getErrorType(resultData);
        if (type == ErrorType.SERVER_RETURN_ERROR) {
            Toast.makeText(context, getServerErrorMessageRes(Command.getServerErrorType(resultData)), Toast.LENGTH_SHORT).show();
        } else if (type != null) {
            Toast.makeText(context, getErrorMessageRes(type), Toast.LENGTH_SHORT).show();
        } else {
            // A missing type shows this fixed English text instead of a string resource.
            Toast.makeText(context, "Unknown error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null type needs no separate branch, since it reaches getErrorMessageRes(ErrorType), which
     * returns R.string.error. serverErrorType must be non-null when type is SERVER_RETURN_ERROR.
     */
    public static void showErrorToast(Context context, ErrorType type, ServerErrorType serverErrorType) {
        if (type == ErrorType.SERVER_RETURN_ERROR) {
            Toast.makeText(context, getServerErrorMessageRes(serverErrorType), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, getErrorMessageRes(type), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses R.string.error as the action label and hands the listener on for the action tap.
     */
    public static void showErrorSnackbar(View view, ErrorType type, ServerErrorType serverErrorType, View.OnClickListener listener) {
        showErrorSnackbarWithAction(view, type, serverErrorType, R.string.error, listener);
    }

    /**
     * Picks the message the same way showErrorToast does. LENGTH_INDEFINITE keeps the snackbar on
     * screen until it is dismissed.
     */
    public static void showErrorSnackbarWithAction(View view, ErrorType type, ServerErrorType serverErrorType, int actionRes, View.OnClickListener listener) {
        int message;

        if (type == ErrorType.SERVER_RETURN_ERROR) {
            message = getServerErrorMessageRes(serverErrorType);
        } else {
            message = getErrorMessageRes(type);
        }

        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).setAction(actionRes, listener).show();
    }

    /**
     * Form without a listener: null is passed on through to setAction.
     */
    public static void showErrorSnackbar(View view, ErrorType type, ServerErrorType serverErrorType) {
        showErrorSnackbar(view, type, serverErrorType, null);
    }

    /**
     * Reads the pair from a result Bundle. The server kind stays null unless the type is
     * SERVER_RETURN_ERROR, and only that branch reads it.
     */
    public static void showErrorSnackbar(View view, Bundle bundle) {
        ErrorType errorType = Command.getErrorType(bundle);
        ServerErrorType serverErrorType =
                errorType == ErrorType.SERVER_RETURN_ERROR ?
                        Command.getServerErrorType(bundle) : null;
        showErrorSnackbar(view, errorType, serverErrorType);
    }

    /**
     * Bundle-driven form of showErrorSnackbarWithAction, with an action label and listener chosen
     * by the caller.
     */
    public static void showErrorSnackbarWithAction(View view, Bundle bundle, int actionRes, View.OnClickListener listener) {
        ErrorType errorType = Command.getErrorType(bundle);
        ServerErrorType serverErrorType =
                errorType == ErrorType.SERVER_RETURN_ERROR ?
                        Command.getServerErrorType(bundle) : null;
        showErrorSnackbarWithAction(view, errorType, serverErrorType, actionRes, listener);
    }
}

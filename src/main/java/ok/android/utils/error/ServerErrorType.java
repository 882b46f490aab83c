package ok.android.utils.error;

/**
 * UNKNOWN is returned whenever the error code or reason text matches no specific entry.
 */
public enum ServerErrorType {
    AUTH_LOGIN, // error.401.AUTH_LOGIN - Invalid username or password.
    USER_BLOCKED,
    LOGOUT_ALL,
    USER_NO_VERIFICATION,//error.403.AUTH_LOGIN_WEB_HUMAN_CHECK : Need user verification
    USER_RESTRICTED,// error.401.errors.userActivity.restricted - имеет блокировку
    FRIEND_PRIVACY_RESTRICTION,// error.455.FRIEND_RESTRICTION : errors.privacy
    GROUP_VIDEO_CANNOT_CREATE,// error.456.errors.group.cannot_create_video
    USER_NO_UNIQUE_NAME,// уникальное имя уже занято
    ACCOUNT_NOT_ACTIVATED,//аккаунт не активирован - ошибка при логине
    WRONG_PASSWORD,//неправильный пароль при логине
    THE_PASSWORD_HAS_ALREADY_BEEN_USED,//этот пароль уже был использован
    GOOGLE_REGISTRATION_UNAVAILABLE,
    REGISTRATION_UNAVAILABLE,
    REGISTRATION_CONTACT_INVALIDATED,
    UNKNOWN,
}

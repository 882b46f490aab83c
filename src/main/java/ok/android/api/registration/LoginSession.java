package ok.android.api.registration;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.model.User;

/**
 * Parcelable pair of a login and the user it belongs to.
 */
public class LoginSession implements Parcelable {
    public final String login;
    public final User user;

    public LoginSession(String login, User user) {
        this.login = login;
        this.user = user;
    }

    /**
     * Read order must mirror writeToParcel: login, then user. The user is read with User's class
     * loader.
     */
    protected LoginSession(Parcel in) {
        login = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(login);
        dest.writeParcelable(user, flags);
    }

    public static final Creator<LoginSession> CREATOR = new Creator<LoginSession>() {
        @Override
        public LoginSession createFromParcel(Parcel in) {
            return new LoginSession(in);
        }

        @Override
        public LoginSession[] newArray(int size) {
            return new LoginSession[size];
        }
    };
}

package ok.android.api.registration;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.model.User;

/**
 * Parcelable pair of a token and the user it belongs to.
 */
public class LoginSession implements Parcelable {
    public final String token;
    public final User session;

    public LoginSession(String token, User session) {
        this.token = token;
        this.session = session;
    }

    /**
     * Read order must mirror writeToParcel: token, then user. The user is read with User's class
     * loader.
     */
    protected LoginSession(Parcel in) {
        token = in.readString();
        session = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeParcelable(session, flags);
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

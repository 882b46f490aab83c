/*
 * Immutable pair of a long version and a URL string, with getters, a readable toString and
 * Parcelable support. writeToParcel writes the version and then the URL, and the protected Parcel
 * constructor reads them back in that order; CREATOR uses it to rebuild instances.
 */
package ru.ok.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PrivacyPolicyInfo implements Parcelable {
    private final long version;
    private final String url;

    public PrivacyPolicyInfo(long version, String url) {
        this.version = version;
        this.url = url;
    }

    public long getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "PrivacyPolicyInfo{" +
                "version=" + version +
                ", url='" + url + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.version);
        dest.writeString(this.url);
    }

    /**
     * Being protected, a subclass can call this from its own Parcel constructor; the reads must
     * stay in the write order.
     */
    protected PrivacyPolicyInfo(Parcel in) {
        this.version = in.readLong();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<PrivacyPolicyInfo> CREATOR = new Parcelable.Creator<PrivacyPolicyInfo>() {
        @Override
        public PrivacyPolicyInfo createFromParcel(Parcel source) {
            return new PrivacyPolicyInfo(source);
        }

        @Override
        public PrivacyPolicyInfo[] newArray(int size) {
            return new PrivacyPolicyInfo[size];
        }
    };
}

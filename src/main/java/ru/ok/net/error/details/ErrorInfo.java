/*
 * Parcelable detail for an error, holding an ErrorType and a verification URL. A null type is sent
 * as -1 and turned back into null on reading; any other type is sent as its ordinal.
 */
package ru.ok.net.error.details;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorInfo implements Parcelable {

    private ErrorType type;

    private String verificationUrl;

    public ErrorInfo(ErrorType type, String verificationUrl){
        this.type = type;
        this.verificationUrl = verificationUrl;
    }

    public ErrorType getType(){
        return type;
    }

    public String getVerificationUrl(){
        return verificationUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 is never a valid ordinal, so it marks a null type without clashing with a real one.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.verificationUrl);
    }

    /**
     * Reads type then verificationUrl, mirroring writeToParcel.
     */
    protected ErrorInfo(Parcel in) {
        int tmpType = in.readInt();
        // The ordinal indexes ErrorType.values(), so both sides must share the same enum constant
        // order.
        this.type = tmpType == -1 ? null : ErrorType.values()[tmpType];
        this.verificationUrl = in.readString();
    }

    public static final Creator<ErrorInfo> CREATOR = new Creator<ErrorInfo>() {
        @Override
        public ErrorInfo createFromParcel(Parcel source) {
            return new ErrorInfo(source);
        }

        @Override
        public ErrorInfo[] newArray(int size) {
            return new ErrorInfo[size];
        }
    };
}

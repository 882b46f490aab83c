/*
 * Parcelable settings attached to an annotation: an enabled flag, a label and a string map of
 * extra parameters. Its parcel form is the flag as one byte, the label, then the entry count
 * followed by each key and value, and the Parcel constructor reads them back in that order.
 */
package ru.ok.video.annotations.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AnnotationInfo implements Parcelable {

    private boolean enabled;

    private String label;

    /**
     * Public and returned as-is by getParams, so callers share this map and can change it
     * directly.
     */
    public Map<String,String> params = new HashMap<>();

    public AnnotationInfo(boolean enabled, String label) {
        this.enabled = enabled;
        this.label = label;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getParams() {
        return params;
    }

    protected AnnotationInfo(Parcel in) {
        this.enabled = in.readByte() != 0;
        this.label = in.readString();
        int count = in.readInt();
        // Sized from the written count; with a count of 0 the map stays empty and no pairs are
        // read.
        this.params = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            String value = in.readString();
            params.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.label);
        dest.writeInt(this.params.size());
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<AnnotationInfo> CREATOR = new Parcelable.Creator<AnnotationInfo>() {
        @Override
        public AnnotationInfo createFromParcel(Parcel source) {
            return new AnnotationInfo(source);
        }

        @Override
        public AnnotationInfo[] newArray(int size) {
            return new AnnotationInfo[size];
        }
    };
}

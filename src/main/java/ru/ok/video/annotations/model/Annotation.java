/*
 * Base for annotation models carrying a type, a string parameter, delay, period and duration
 * values, and an optional AnnotationInfo, and able to be written to and rebuilt from an Android
 * Parcel. Delay and duration are compared with the player position in milliseconds. Subclasses
 * call the Parcel constructor from their own, so the base fields are read in the same order that
 * writeToParcel writes them.
 */
package ru.ok.video.annotations.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Annotation implements Parcelable {

    private String param;

    private long delay;
    private long period;
    private long duration;

    private final AnnotationType type;

    private AnnotationInfo source;

    protected Annotation(AnnotationType type) {
        this.type = type;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public AnnotationInfo getSource() {
        return source;
    }

    public void setSource(AnnotationInfo source) {
        this.source = source;
    }

    public AnnotationType getType() {
        return type;
    }

    public long getDelay() {
        return delay;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is stored by ordinal, with -1 for null, so the enum order must not change
        // between writing and reading; the fields that follow match the Parcel constructor's read
        // order.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.param);
        dest.writeLong(this.delay);
        dest.writeLong(this.period);
        dest.writeLong(this.duration);
        dest.writeParcelable(this.source, flags);
    }

    protected Annotation(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : AnnotationType.values()[tmpType];
        this.param = in.readString();
        this.delay = in.readLong();
        this.period = in.readLong();
        this.duration = in.readLong();
        // The class loader lets Parcel locate AnnotationInfo's CREATOR for the nested object.
        this.source = in.readParcelable(AnnotationInfo.class.getClassLoader());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("annotation: ");
        sb.append("type ").append(type).append("; ");
        sb.append("param ").append(param).append("; ");
        sb.append("delay ").append(delay).append("; ");
        sb.append("period ").append(period).append("; ");
        sb.append("duration ").append(duration).append(";");
        return sb.toString();
    }

}

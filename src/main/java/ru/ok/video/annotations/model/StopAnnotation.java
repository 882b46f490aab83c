/*
 * Annotation of type STOP with no fields beyond the base ones. Its parcel form is exactly the base
 * Annotation's, and CREATOR rebuilds it through the base Parcel constructor.
 */
package ru.ok.video.annotations.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StopAnnotation extends Annotation implements Parcelable {

    public StopAnnotation() {
        super(AnnotationType.STOP);
    }

    protected StopAnnotation(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Parcel uses this to recreate StopAnnotation instances and arrays.
     */
    public static final Creator<StopAnnotation> CREATOR = new Creator<StopAnnotation>() {
        @Override
        public StopAnnotation createFromParcel(Parcel in) {
            return new StopAnnotation(in);
        }

        @Override
        public StopAnnotation[] newArray(int size) {
            return new StopAnnotation[size];
        }
    };
}

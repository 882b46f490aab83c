/*
 * Annotation of type POLL that carries one Poll. Parcelling writes the base Annotation fields
 * first and then the poll, and the Parcel constructor reads them back in that order. Its base
 * class is model.Annotation, not the model.item.Annotation interface.
 */
package ru.ok.video.annotations.item.poll;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationType;

public class PollAnnotation extends Annotation {

    public static final Parcelable.Creator<PollAnnotation> CREATOR = new Parcelable.Creator<PollAnnotation>() {
        @Override
        public PollAnnotation createFromParcel(Parcel source) {
            return new PollAnnotation(source);
        }

        @Override
        public PollAnnotation[] newArray(int size) {
            return new PollAnnotation[size];
        }
    };

    private Poll poll;

    public PollAnnotation(Poll poll) {
        super(AnnotationType.POLL);
        this.poll = poll;
    }

    public Poll getPoll() {
        return poll;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first because the Parcel constructor calls super(in) before
        // reading the poll.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.poll, flags);
    }

    protected PollAnnotation(Parcel in) {
        super(in);
        // Restores the poll with Poll's class loader, matching the writeParcelable call above.
        this.poll = in.readParcelable(Poll.class.getClassLoader());
    }
}

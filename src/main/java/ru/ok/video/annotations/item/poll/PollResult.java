/*
 * Annotation of type POLL_RESULT that wraps a Poll. It parcels the base Annotation fields first,
 * then the poll, and restores them in that order through CREATOR.
 */
package ru.ok.video.annotations.item.poll;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationType;

public class PollResult extends Annotation {

    public static final Parcelable.Creator<PollResult> CREATOR = new Parcelable.Creator<PollResult>() {
        @Override
        public PollResult createFromParcel(Parcel source) {
            return new PollResult(source);
        }

        @Override
        public PollResult[] newArray(int size) {
            return new PollResult[size];
        }
    };

    private Poll poll;

    public PollResult(Poll poll) {
        super(AnnotationType.POLL_RESULT);
        this.poll = poll;
    }

    public Poll getPoll() {
        return poll;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields come first because the Parcel constructor reads them through super(in)
        // before it reads the poll.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.poll, flags);
    }

    protected PollResult(Parcel in) {
        super(in);
        // Reads the poll with Poll's class loader, matching writeParcelable on the write side.
        this.poll = in.readParcelable(Poll.class.getClassLoader());
    }
}

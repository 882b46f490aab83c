/*
 * Annotation of type POLL_SET_RESULT that summarises a set of polls with counts for answered,
 * correct and votes, valid and finished flags, and a list of PollResultItem. Items are appended
 * through addResult. All of it goes to a Parcel after the base Annotation fields and is read back
 * in the same order.
 */
package ru.ok.video.annotations.item.poll;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.model.item.poll.PollResultItem;

public class PollSetResult extends Annotation {

    public static final Parcelable.Creator<PollSetResult> CREATOR = new Parcelable.Creator<PollSetResult>() {
        @Override
        public PollSetResult createFromParcel(Parcel source) {
            return new PollSetResult(source);
        }

        @Override
        public PollSetResult[] newArray(int size) {
            return new PollSetResult[size];
        }
    };
    /**
     * Public and mutable; addResult appends to it, and reading from a parcel replaces it with a
     * new list.
     */
    public List<PollResultItem> results = new ArrayList<>();
    private int answered;
    private boolean valid;
    private int correct;
    private int votes;
    private boolean finished;

    /**
     * The arguments come in the order answered, correct, votes, valid, finished, which differs
     * from the field declaration order.
     */
    public PollSetResult(int answered, int correct, int votes, boolean valid, boolean finished) {
        super(AnnotationType.POLL_SET_RESULT);
        this.answered = answered;
        this.correct = correct;
        this.valid = valid;
        this.votes = votes;
        this.finished = finished;
    }

    protected PollSetResult(Parcel in) {
        super(in);
        this.answered = in.readInt();
        this.correct = in.readInt();
        this.votes = in.readInt();
        // valid is stored as an int rather than a byte, and only the value 1 reads back as true.
        this.valid = in.readInt() == 1;
        this.results = in.createTypedArrayList(PollResultItem.CREATOR);
        this.finished = in.readByte() != 0;
    }

    public int getCorrect() {
        return correct;
    }

    public boolean getValid() {
        return valid;
    }

    public void addResult(PollResultItem item) {
        results.add(item);
    }

    public int getVotes() {
        return votes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order after the base fields is answered, correct, votes, valid, results, finished; the
        // Parcel constructor follows the same sequence, so both must change together.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.answered);
        dest.writeInt(this.correct);
        dest.writeInt(this.votes);
        dest.writeInt(this.valid ? 1 : 0);
        dest.writeTypedList(results);
        dest.writeByte(this.finished ? (byte) 1 : (byte) 0);
    }

    public boolean getFinished() {
        return finished;
    }
}

/*
 * One answer choice in a poll: a fixed id and text, plus mutable selected, correct and vote count.
 * select both marks the option and adds a vote, while setVotes overwrites the count outright.
 * Fields go to a Parcel in a fixed order and CREATOR reads them back the same way.
 */
package ru.ok.video.annotations.item.poll;

import android.os.Parcel;
import android.os.Parcelable;

public class PollOption implements Parcelable {

    private final long id;
    private final String text;
    private boolean selected;
    private boolean correct;
    private int votes;

    public static final Creator<PollOption> CREATOR = new Creator<PollOption>() {
        @Override
        public PollOption createFromParcel(Parcel source) {
            return new PollOption(source);
        }

        @Override
        public PollOption[] newArray(int size) {
            return new PollOption[size];
        }
    };

    public PollOption(long id, String text, boolean selected, int votes, boolean correct) {
        this.id = id;
        this.text = text;
        this.selected = selected;
        this.votes = votes;
        this.correct = correct;
    }

    public String getText() {
        return text;
    }

    public long getId() {
        return id;
    }

    public int getVotes() {
        return votes;
    }

    /**
     * Replaces the count without touching selected, unlike select.
     */
    public void setVotes(int votes) {
        this.votes = votes;
    }

    /**
     * Each call adds one vote, e.g. 4 becomes 5, even when the option is already selected, so two
     * calls count two votes.
     */
    public void select() {
        this.selected = true;
        this.votes++;
    }

    public boolean getSelected() {
        return selected;
    }

    public boolean getCorrect() {
        return correct;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is id, text, selected, votes, correct; booleans go out as byte 1 or 0, and the Parcel
     * constructor reads the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.text);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.votes);
        dest.writeByte(this.correct ? (byte) 1 : (byte) 0);
    }

    protected PollOption(Parcel in) {
        this.id = in.readLong();
        this.text = in.readString();
        this.selected = in.readByte() != 0;
        this.votes = in.readInt();
        this.correct = in.readByte() != 0;
    }
}

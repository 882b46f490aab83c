/*
 * Poll model: fixed question metadata, mutable finished and multiple flags, and a list of
 * PollOption that addOption fills. Vote totals and the current selection are computed on demand by
 * walking the options. The whole poll, options included, goes to a Parcel in one fixed field order
 * and is read back in that order, while the attached flag stays in memory only.
 */
package ru.ok.video.annotations.item.poll;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Poll implements Parcelable {

    public static final Creator<Poll> CREATOR = new Creator<Poll>() {
        @Override
        public Poll createFromParcel(Parcel source) {
            return new Poll(source);
        }

        @Override
        public Poll[] newArray(int size) {
            return new Poll[size];
        }
    };
    private final long id;
    private final boolean anonymous;
    private final PollType type;
    private final String question;
    private final String description;
    private final long endTime;
    private final int minChoices;
    private final int maxChoices;
    private boolean finished;
    private boolean multiple;
    /**
     * Starts empty and grows through addOption; reading from a parcel replaces it with a new list
     * built from the parcelled options.
     */
    private List<PollOption> options = new ArrayList<>();

    /**
     * Transient and never parcelled, so a restored poll always reports false until setAttached is
     * called.
     */
    private transient boolean attached = false;

    /**
     * Options are not constructor arguments; add them afterwards with addOption.
     */
    public Poll(long id, String question, String description, PollType type,boolean finished, boolean anonymous, boolean multiple, long endTime, int minChoices, int maxChoices) {
        this.id = id;
        this.question = question;
        this.description = description;
        this.type = type;
        this.finished = finished;
        this.anonymous = anonymous;
        this.multiple = multiple;
        this.endTime = endTime;
        this.minChoices = minChoices;
        this.maxChoices = maxChoices;
    }

    public boolean getAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean getMultiple() {
        return multiple;
    }

    /**
     * Adds up each option's votes, e.g. options with 2, 5 and 0 votes give 7; with no options the
     * result is 0.
     */
    public int getVoteCount(){
        int count = 0;
        for(PollOption option : options){
            count += option.getVotes();
        }
        return count;
    }

    public boolean getFinished() {
        return finished;
    }

    /**
     * Returns the first option flagged selected in list order, or null when none is; if several
     * are selected, only the earliest is returned.
     */
    public PollOption getSelectedOption(){
        for(PollOption option : options){
            if(option.getSelected()){
                return option;
            }
        }
        return null;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean getAnonymous() {
        return anonymous;
    }

    public PollType getType() {
        return type;
    }

    public final String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public void addOption(PollOption option){
        options.add(option);
    }

    public long getEndTime() {
        return endTime;
    }

    public int getMinChoices() {
        return minChoices;
    }

    public int getMaxChoices() {
        return maxChoices;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is id, question, description, type, finished, anonymous, options, multiple, endTime,
     * minChoices, maxChoices; the Parcel constructor reads the same sequence, so both sides must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.question);
        dest.writeString(this.description);
        // The enum travels as a Serializable and is cast back to PollType on read.
        dest.writeSerializable(this.type);
        dest.writeByte(this.finished ? (byte) 1 : (byte) 0);
        dest.writeByte(this.anonymous ? (byte) 1 : (byte) 0);
        dest.writeTypedList(options);
        dest.writeByte(this.multiple ? (byte) 1 : (byte) 0);
        dest.writeLong(this.endTime);
        dest.writeInt(this.minChoices);
        dest.writeInt(this.maxChoices);
    }

    protected Poll(Parcel in) {
        this.id = in.readLong();
        this.question = in.readString();
        this.description = in.readString();
        this.type = (PollType) in.readSerializable();
        this.finished = in.readByte() != 0;
        this.anonymous = in.readByte() != 0;
        // Builds the option list with PollOption.CREATOR, matching the writeTypedList call on the
        // write side.
        this.options = in.createTypedArrayList(PollOption.CREATOR);
        this.multiple = in.readByte() != 0;
        this.endTime = in.readLong();
        this.minChoices = in.readInt();
        this.maxChoices = in.readInt();
    }

    /**
     * Returns the poll's own list, so changes made through it change this poll.
     */
    public List<PollOption> getOptions() {
        return options;
    }

    public enum PollType {
        VOTE,
        QUESTION,
        DIGITAL,
        LOTTERY;

        /**
         * Matches names ignoring case, e.g. "lottery" gives LOTTERY; null or any unknown value
         * falls through to VOTE.
         */
        public static PollType parse(String value) {
            if ("VOTE".equalsIgnoreCase(value)) {
                return VOTE;
            } else if ("QUESTION".equalsIgnoreCase(value)) {
                return QUESTION;
            } else if ("DIGITAL".equalsIgnoreCase(value)) {
                return DIGITAL;
            } else if ("LOTTERY".equalsIgnoreCase(value)) {
                return LOTTERY;
            }
            return VOTE;
        }
    }

}

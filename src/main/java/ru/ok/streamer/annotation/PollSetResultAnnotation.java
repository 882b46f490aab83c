/*
 * Builds the results of a poll set. parse copies the summary numbers and flags from
 * pollSetResultFullData through the setters, then appends one immutable Winner per object in the
 * winners array. When pollSetResultFullData is absent, every value keeps its default of 0 or false
 * and winners stays empty.
 */
package ru.ok.streamer.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollSetResultAnnotation extends Annotation {
    private int totalAmount;
    private int winnersTotalCount;
    private int pollSetId;
    private boolean winner;

    /**
     * Kept in array order; winnersTotalCount is read separately and need not equal the size of
     * this list.
     */
    public final List<Winner> winners = new ArrayList<>();

    public PollSetResultAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.POLL_SET_RESULT, duration, viewData);
    }

    /**
     * The accessors below are public except setLottery, and the setters store the value with no
     * checks.
     */
    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getWinnersTotalCount() {
        return winnersTotalCount;
    }

    public void setWinnersTotalCount(int winnersTotalCount) {
        this.winnersTotalCount = winnersTotalCount;
    }

    public int getPollSetId() {
        return pollSetId;
    }

    public void setPollSetId(int pollSetId) {
        this.pollSetId = pollSetId;
    }

    public boolean isWinner() {
        return winner;
    }

    public void setWinner(boolean winner) {
        this.winner = winner;
    }

    public static PollSetResultAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        PollSetResultAnnotation poll = new PollSetResultAnnotation(seq, duration, viewData);
        JSONObject fullData = data.optJSONObject("pollSetResultFullData");
        if (fullData != null) {
            poll.setTotalAmount(fullData.optInt("totalAmount"));
            poll.setWinnersTotalCount(fullData.optInt("winnersTotalCount"));
            // Read as an int, so a missing or non-numeric value becomes 0.
            poll.setPollSetId(fullData.optInt("pollSetId"));
            poll.setWinner(fullData.optBoolean("winner"));
            // The lottery setter is private, so only parse can set this flag; isLottery exposes
            // it.
            poll.setLottery(fullData.optBoolean("lottery"));
            JSONArray winnersArray = fullData.optJSONArray("winners");
            if (winnersArray != null) {
                for (int i = 0; i < winnersArray.length(); i++) {
                    JSONObject winnerData = winnersArray.optJSONObject(i);
                    // Non-object entries are skipped; missing keys give empty strings and an
                    // amountWon of 0.
                    if (winnerData != null) {

                        String id = winnerData.optString("id");
                        String fullName = winnerData.optString("fullName");
                        String imageUrl = winnerData.optString("imageUrl");
                        int amountWon = winnerData.optInt("amountWon");
                        poll.winners.add(new Winner(id, fullName, imageUrl, amountWon));
                    }
                }
            }
        }
        return poll;
    }

    private void setLottery(boolean lottery) {
        this.lottery = lottery;
    }

    public boolean isLottery() {
        return lottery;
    }

    /**
     * Declared after its accessors but, like the other fields, it is false before parse sets it.
     */
    private boolean lottery;


    public static class Winner {


        public final String id;
        public final String fullName;
        public final String imageUrl;
        public final int amountWon;


        public Winner(String id, String fullName, String imageUrl, int amountWon) {
            this.id = id;
            this.fullName = fullName;
            this.imageUrl = imageUrl;
            this.amountWon = amountWon;
        }
    }

}

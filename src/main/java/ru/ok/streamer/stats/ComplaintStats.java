/*
 * Logs a complaint about a video or a user as a complain event carrying the reason, with the
 * target id under vid or uid respectively.
 */
package ru.ok.streamer.stats;

import ru.ok.api.model.complaint.ComplaintReason;
import ru.ok.streamer.stats.OneLog.LogCategory;

public class ComplaintStats {

    public static void logVideoComplaint(String videoId, ComplaintReason complaintReason) {
        ru.ok.streamer.stats.OneLog.logEvent(LogCategory.COLLECTOR, "complain", "param", complaintReason.toString(), "vid", videoId);
    }

    public static void logUserComplaint(String userId, ComplaintReason complaintReason) {
        ru.ok.streamer.stats.OneLog.logEvent(LogCategory.COLLECTOR, "complain", "param", complaintReason.toString(), "uid", userId);
    }
}

package ru.ok.api.model.complaint;

/**
 * Why a user complains about a video or a profile; the name is the value sent and logged.
 */
public enum ComplaintReason {
    advertising,
    broken,
    porno,
    fake
}

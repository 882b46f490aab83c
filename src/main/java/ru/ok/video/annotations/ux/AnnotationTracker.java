/*
 * Turns annotation interactions into logEvent calls. Implementers supply only logEvent; the
 * default methods pick the event name and build a parameter from the annotation type, a colon and
 * the id or extra info.
 */
package ru.ok.video.annotations.ux;

import ru.ok.video.annotations.model.AnnotationType;

public interface AnnotationTracker {

    void logEvent(String event, String param);

    default void trackClick(AnnotationType type, String id) {
        logEvent("annotation_click", type.toString() + ":" + id);
    }

    default void trackShow(AnnotationType type) {
        // Passing null makes trackShowWithInfo log the bare type string, with no colon suffix.
        trackShowWithInfo(type, null);
    }

    default void trackShowWithInfo(AnnotationType type, String params) {
        logEvent("annotation_show", (params == null ? type.toString() : type.toString() + ":" + params));
    }

    default void trackOpen(AnnotationType type, String id) {
        logEvent("annotation_open", type.toString() + ":" + id);
    }

    default void trackClose(AnnotationType type, String id) {
        logEvent("annotation_close",  type.toString() + ":" + id);
    }
}

/*
 * Static helpers that send an annotation event through the logger's generic logEvent, with a fixed
 * event name and a "type:details" string built from the type's toString.
 */
package ru.ok.video.annotations.ux;

import ru.ok.video.annotations.model.AnnotationType;

/**
 * Helper class to log events
 */

public final class AnnotationEventLogs {

    public static void logAnnotationClick(AnnotationEventLogger eventLogger, AnnotationType annotationType, String details) {
        eventLogger.logEvent("annotation_click", annotationType.toString() + ":" + details);
    }

    public static void logAnnotationClose(AnnotationEventLogger eventLogger, AnnotationType annotation, String details) {
        eventLogger.logEvent("annotation_close", annotation.toString() + ":" + details);
    }

    public static void logAnnotationOpen(AnnotationEventLogger eventLogger, AnnotationType annotation, String details) {
        eventLogger.logEvent("annotation_open", annotation.toString() + ":" + details);
    }

    public static void logAnnotationShow(AnnotationEventLogger eventLogger, AnnotationType annotation, String details) {
        // Only this helper leaves out the separator when details is null, giving just the type;
        // the others would append the text "null".
        eventLogger.logEvent("annotation_show", details == null ? annotation.toString() : annotation.toString() + ":" + details);
    }

    /**
     * Unlike the three-argument overload, this calls the logger's typed logAnnotationClick with
     * null details instead of logEvent.
     */
    public static void logAnnotationClick(AnnotationEventLogger eventLogger, AnnotationType annotation) {
        eventLogger.logAnnotationClick(annotation, null);
    }

}

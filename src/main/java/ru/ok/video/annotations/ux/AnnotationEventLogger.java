/*
 * Declares the sink for annotation events: typed show, open, click and close calls with details,
 * view without details, and a free-form logEvent.
 */
package ru.ok.video.annotations.ux;

import ru.ok.video.annotations.model.AnnotationType;

public interface AnnotationEventLogger {
    void logAnnotationShow(AnnotationType type, String details);
    void logAnnotationOpen(AnnotationType type, String details);
    void logAnnotationClick(AnnotationType type, String details);
    /**
     * The event type here is a plain string, not an AnnotationType.
     */
    void logEvent(String type, String details);
    void logAnnotationClose(AnnotationType type, String details);
    void logAnnotationView(AnnotationType type);
}

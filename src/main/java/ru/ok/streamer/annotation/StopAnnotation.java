/*
 * A STOP annotation carrying only the common fields, with no payload.
 */
package ru.ok.streamer.annotation;

public class StopAnnotation extends Annotation {

    public StopAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.STOP, duration, viewData);
    }
}

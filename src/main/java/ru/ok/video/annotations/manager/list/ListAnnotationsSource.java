/*
 * Shows list annotations as playback reaches them. On each position it first hides the current
 * annotation if the position has left its window. Then, if nothing is current, it shows the first
 * annotation in list order whose window contains the position.
 */
package ru.ok.video.annotations.manager.list;

import java.util.ArrayList;
import java.util.List;

import ru.ok.video.annotations.manager.AnnotationManager.AnnotationSource;
import ru.ok.video.annotations.model.Annotation;

public final class ListAnnotationsSource extends AnnotationSource {

    private final List<Annotation> annotations = new ArrayList<>();
    private Annotation currentAnnotation;

    /**
     * The list is copied, so later changes to the caller's list are not seen.
     */
    public ListAnnotationsSource(List<Annotation> annotations) {
        this.annotations.addAll(annotations);
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void onPositionChanged(long msec) {
        super.onPositionChanged(msec);
        // Ending before starting lets the next annotation appear on the same tick that the
        // previous one ends.
        endIfExpired(msec);
        startIfDue(msec);
    }

    @Override
    public String getName() {
        return "ListAnnotationsSource";
    }

    private boolean endIfExpired(long msec) {
        if (currentAnnotation != null) {
            long delay = currentAnnotation.getDelay();
            // The window is [delay, delay + duration): with delay 5000 and duration 3000 the
            // annotation hides at position 8000, or when a seek goes back before 5000.
            if (msec >= delay + currentAnnotation.getDuration() || msec < delay) {
                stopCurrent();
                return true;
            }
        }
        return false;
    }

    private boolean startIfDue(long msec) {
        if (currentAnnotation == null) {
            for (Annotation annotation : annotations) {
                long delay = annotation.getDelay();
                long duration = annotation.getDuration();
                if (delay <= msec && delay + duration > msec) {
                    startAnnotation(annotation);
                    return true;
                }
            }
        }
        return false;
    }

    private void stopCurrent() {
        if (currentAnnotation != null) {
            hideAnnotation(currentAnnotation);
            currentAnnotation = null;
        }
    }

    private void startAnnotation(Annotation annotation) {
        currentAnnotation = annotation;
        showAnnotation(currentAnnotation);
    }

}

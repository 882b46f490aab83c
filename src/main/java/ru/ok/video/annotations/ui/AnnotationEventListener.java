/*
 * Holds a reference to a question view in a final field; its body defines no callback behavior.
 */
package ru.ok.video.annotations.ui;

import lib.common.annotation.core.controller.AnnotationController;

public final class AnnotationEventListener implements AnnotationController.Listener {
    private final BaseQuestionView annotation;

    public AnnotationEventListener(BaseQuestionView annotation) {
        this.annotation = annotation;
    }
}

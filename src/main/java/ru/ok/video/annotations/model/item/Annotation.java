/*
 * Interface for annotation items that also expose a display title.
 */
package ru.ok.video.annotations.model.item;

public interface Annotation extends AnnotationItem {

    String getTitle();
}

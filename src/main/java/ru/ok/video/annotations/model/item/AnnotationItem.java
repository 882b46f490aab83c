package ru.ok.video.annotations.model.item;

/**
 * An entry of a list annotation, as the list views and adapters bind it: each one has a title.
 */
public interface AnnotationItem {

    String getTitle();
}

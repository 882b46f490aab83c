package ru.ok.video.annotations.manager;

import java.util.ArrayList;
import java.util.Collection;

import ru.ok.video.annotations.model.Annotation;

/**
 * Keeps listeners in insertion order and allows duplicates. The manager empties it on cancel.
 */
public class ObserverRegistry {

    private final Collection<Listener> observers = new ArrayList<Listener>(1);

    public static interface Listener {
        /**
         * An annotation was shown; views bound to the same annotation refresh from it.
         */
        void onAnnotationUpdated(Annotation annotation);
    }

    /**
     * Tells every listener, in insertion order, over a copy so listeners may remove themselves.
     */
    public void notifyObservers(Annotation annotation) {
        for (Listener observer : new ArrayList<>(observers)) {
            observer.onAnnotationUpdated(annotation);
        }
    }

    public void addObserver(ObserverRegistry.Listener observer) {
        observers.add(observer);
    }

    public void removeObserver(ObserverRegistry.Listener observer) {
        observers.remove(observer);
    }

    public void clear() {
        observers.clear();
    }

}

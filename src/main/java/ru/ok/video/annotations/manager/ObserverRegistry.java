package ru.ok.video.annotations.manager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps listeners in insertion order and allows duplicates. The manager empties it on cancel.
 */
public class ObserverRegistry {

    private final Collection<Listener> observers = new ArrayList<Listener>(1);

    public static interface Listener {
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

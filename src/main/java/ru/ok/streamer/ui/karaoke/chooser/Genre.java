/*
 * Immutable genre entry holding a numeric id, the key name used for track queries and logging, a
 * display label and a default flag.
 */
package ru.ok.streamer.ui.karaoke.chooser;

public class Genre {
    private final int id;
    private final String name;
    private final String label;
    private final boolean selected;

    public Genre(int id, String name, String label, boolean selected) {
        this.id = id;
        this.name = name;
        this.label = label;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * A null label is returned as an empty string.
     */
    public String getLabel(){
        return this.label == null ? "" : this.label;
    }
}

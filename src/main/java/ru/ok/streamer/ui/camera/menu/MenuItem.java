/*
 * Immutable pair of a menu tag and its state code.
 */
package ru.ok.streamer.ui.camera.menu;

public class MenuItem {
    public final String tag;
    public final int state;

    public MenuItem(String tag, int state) {
        this.tag = tag;
        this.state = state;
    }
}

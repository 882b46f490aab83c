/*
 * Wraps the ordered list of lines for a song; iteration follows the order in which the lines were
 * given.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

import java.util.ArrayList;
import java.util.Iterator;

public class Lyrics implements Iterable<LyricLine> {

    private ArrayList<LyricLine> lines;

    public Lyrics(ArrayList<LyricLine> lines) {
        this.lines = lines;
    }

    @Override
    public Iterator<LyricLine> iterator() {
        return lines.iterator();
    }
}

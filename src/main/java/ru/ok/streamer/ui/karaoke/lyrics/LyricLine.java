/*
 * Holds one displayed line as an ordered, mutable list of words; iteration walks that same list,
 * so words added later are included.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

import java.util.ArrayList;
import java.util.Iterator;

public class LyricLine implements Iterable<LyricWord> {

    public ArrayList<LyricWord> words;

    public LyricLine(ArrayList<LyricWord> words) {
        this.words = words;
    }


    public void addWord(LyricWord word){
        words.add(word);
    }

    @Override
    public Iterator<LyricWord> iterator() {
        return words.iterator();
    }


}

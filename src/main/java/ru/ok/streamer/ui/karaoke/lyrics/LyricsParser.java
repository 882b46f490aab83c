/*
 * Turns a JSON array of entries into Lyrics. Each entry has a words array, and each word has
 * either a value with start and end or, when value is null, a syllables array whose items each
 * become a separate word. Times are rounded to three decimals, multiplied by 1000 and shifted by
 * offset. A failing entry is printed and skipped, while a failure reading the array itself returns
 * null.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

import android.graphics.Color;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyricsParser {

    // Entries are read in pairs; each pair forms one displayed line
    public static Lyrics parse(String lrc, int offset) {
        try {
            Log.e("PARSER", lrc);
            JSONArray jsonArray = new JSONArray(lrc);
            ArrayList<LyricLine> lines = new ArrayList<>();
            // The condition i < length - 1 skips an unpaired final entry, so with 5 entries only
            // entries 0 and 1 and entries 2 and 3 are read. Lines left with no words are dropped.
            for (int i = 0; i < jsonArray.length() - 1; i += 2) {
                LyricLine lyricLine = new LyricLine(new ArrayList<>());
                parseLine(i, jsonArray, lyricLine, offset);
                parseLine(i + 1, jsonArray, lyricLine, offset);
                if (lyricLine.words.size() > 0) {
                    lines.add(lyricLine);
                }
            }
            return new Lyrics(lines);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void parseLine(int index, JSONArray jsonArray, LyricLine lyricLine, int offset) {
        try {
            ArrayList<ParsedWord> words = new ArrayList<>();
            // Words are added to lyricLine only after the whole entry is read, so an exception
            // while collecting leaves the line unchanged for this entry.
            for (int j = 0; j < jsonArray.getJSONObject(index).getJSONArray("words").length(); j++) {
                JSONObject wordObject = jsonArray.getJSONObject(index).getJSONArray("words").getJSONObject(j);
                if (!wordObject.isNull("value")) {
                    words.add(new ParsedWord(
                            wordObject.getString("value"),
                            wordObject.getDouble("start"),
                            wordObject.getDouble("end"),
                            null,
                            new ArrayList<>()
                    ));
                } else {
                    for (int k = 0; k < wordObject.getJSONArray("syllables").length(); k++) {
                        JSONObject syllableObject = wordObject.getJSONArray("syllables").getJSONObject(k);
                        words.add(new ParsedWord(
                                syllableObject.getString("value"),
                                syllableObject.getDouble("start"),
                                syllableObject.getDouble("end"),
                                null,
                                new ArrayList<>()
                        ));
                    }
                }
            }
            for (ParsedWord parsedWord : words) {
                if (parsedWord.text != null) {
                    lyricLine.addWord(
                            new LyricWord(parsedWord.text, Color.WHITE, offset + round(parsedWord.start, 3), offset + round(parsedWord.end, 3))
                    );
                }
            }
            words.clear();
        } catch (Exception xe) {
            xe.printStackTrace();
        }
    }

    // Rounds seconds to the given places and converts them to milliseconds
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        // The double constructor keeps the exact binary value, so HALF_UP rounds that value and
        // not its printed decimal form; 1.2344 gives 1.234 and then 1234.0.
        BigDecimal bd = new BigDecimal((value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue() * 1000;
    }


    private class ParsedTag {
    }

    private static class ParsedWord {

        ParsedWord(String text, double start, double end, ParsedTag tag, ArrayList<ParsedWord> syllables) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.tag = tag;
            this.syllables = syllables;
        }

        String text;
        double start, end;
        ParsedTag tag;
        ArrayList<ParsedWord> syllables;
    }

}

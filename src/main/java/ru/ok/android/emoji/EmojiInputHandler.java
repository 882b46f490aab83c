/*
 * Takes emoji clicks and applies them to an EditText or reports them to an insert listener. A
 * click by code inserts the emoji text at the cursor and overlays it with an ImageSpan from
 * EmojiDrawableCache. A click by item resolves the tag and group ids, from the item or from the
 * search index's code entries, and passes the symbol with its formatted form to the listener. The
 * search index is built lazily, with this handler passed to it.
 */
package ru.ok.android.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.widget.EditText;

import java.util.HashMap;

import ru.ok.android.emoji.model.EmojiItem;
import ru.ok.android.emoji.search.EmojiCodeEntry;
import ru.ok.android.emoji.search.EmojiCodeIndex;
import ru.ok.android.emoji.search.EmojiSearchIndex;
import ru.ok.android.emoji.span.EmojiTextFormatter;
import ru.ok.android.emoji.view.EmojiDrawable;

public final class EmojiInputHandler implements EmojiClickListener{
    public static final EmojiConfig defaultConfig = new EmojiConfig(false);
    private static final String TAG = "ru.ok.android.emoji.e";
    private Context context;
    private EmojiInsertListener listener;
    private EmojiSearchIndex searchIndex;
    private EditText editText;
    private HashMap<String, EmojiItem> emojiMap;


    @Override
    public void onEmojiClicked(long code) {
        Log.d(TAG, String.format("onEmojiClicked(%d)", code));
        // Clicks are ignored while no EditText is attached.
        if (editText != null) {
            editText.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            insertEmoji(editText, code);
        }
    }

    @Override
    public void onEmojiItemClicked(EmojiItem emojiItem, String unicode) {
        if (editText != null) {
            editText.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }

        // Without a listener, an item click only gives haptic feedback.
        if (listener != null) {
            Integer id = null;
            int tagId = -1;
            int groupId = -1;
            if (emojiItem != null) {
                id = emojiItem.id;
                tagId = emojiItem.tagId;
                groupId = emojiItem.groupId;
            } else {
                // With no item, the id stays null and the tag and group come from the code index
                // entry for the unicode string.
                EmojiCodeIndex codeIndex = getSearchIndex().getCodeIndex();
                EmojiCodeEntry entry = codeIndex.entries.get(unicode);
                tagId = entry.tagId;
                groupId = entry.groupId;
            }
            listener.onEmojiInserted(id, unicode, EmojiTextFormatter.format(unicode, tagId, groupId));
        }

    }

    public interface EmojiInsertListener {
        void onEmojiInserted(Integer emojiId, String symbol, String formattedSymbol);
    }

    private static void insertEmoji(EditText editText, long code) {
        CharSequence codeString = EmojiTable.toText(code);
        Editable oldText = editText.getText();
        SpannableStringBuilder textToInsert;
        // Reuses the view's own builder when it is one so the span lands on the live text;
        // otherwise it wraps the text in a new builder and sets that on the view.
        if (oldText instanceof SpannableStringBuilder) {
            textToInsert = (SpannableStringBuilder) oldText;
        } else {
            textToInsert = new SpannableStringBuilder(oldText);
            editText.setText(textToInsert);
        }
        boolean addSpace = EmojiTable.needsTrailingSpace(code);
        CharSequence insertedText = codeString;
        if (addSpace) {
            insertedText = codeString + " ";
        }
        // getSelectionEnd is -1 when there is no selection, so the emoji then goes at position 0.
        int newCursorPosition = Math.max(0, editText.getSelectionEnd());
        int oldLength = editText.length();
        textToInsert.insert(newCursorPosition, insertedText);
        // The insert may be rejected, e.g. by a length filter
        if (editText.length() < (oldLength + insertedText.length())) {
            // For example, with old length 10 and 3 inserted chars, a length below 13 means the
            // insert was cut, so no span is added and the cursor stays put.
            return;
        }
        final EmojiDrawable emojiDrawable = EmojiDrawableCache
                .getInstance(editText.getContext())
                .getDrawable(code, EmojiDrawableCache.DrawableType.TEXT);
        if (emojiDrawable != null) {
            // The span covers only the emoji characters, not the trailing space: with the cursor
            // at 4 and a 2-char code, it spans 4 to 6 and the cursor moves to 7 when a space was
            // added.
            textToInsert.setSpan(
                    new ImageSpan(emojiDrawable),
                    newCursorPosition,
                    newCursorPosition + codeString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        editText.setSelection(newCursorPosition + codeString.length() + (addSpace ? 1 : 0));
    }

    public EmojiSearchIndex getSearchIndex() {
        // Built on first use and reused afterwards.
        if (searchIndex == null) {
            searchIndex = new EmojiSearchIndex(context, this);
        }
        return searchIndex;
    }

    public HashMap<String, EmojiItem> getEmojiMap() {
        return emojiMap;
    }

    public static class EmojiConfig {
        public final boolean enabled;

        public EmojiConfig(boolean enabled) {
            this.enabled = enabled;
        }

    }
}

package ru.ok.android.emoji;

import ru.ok.android.emoji.model.EmojiItem;

/**
 * Listener which notifies client about emoji item click
 */

public interface EmojiClickListener {
    /**
     * The code is one that EmojiTable and EmojiDrawableCache understand.
     */
    void onEmojiClicked(long code);

    void onEmojiItemClicked(EmojiItem emojiItem, String unicode);
}

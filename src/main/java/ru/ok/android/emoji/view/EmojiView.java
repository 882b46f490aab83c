package ru.ok.android.emoji.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One emoji cell of the emoji panel.
 */
public class EmojiView extends AppCompatImageView {
    public EmojiView(Context context) {
        super(context);
    }
}

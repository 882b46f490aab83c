package ru.ok.android.emoji.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ru.ok.android.emoji.span.EmojiManager;

/**
 * A TextView that shows the emoji of its text as images.
 */
public class EmojiTextView extends AppCompatTextView {

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (isInEditMode() || text == null) {
            super.setText(text, type);
            return;
        }
        EmojiManager manager = EmojiManager.getInstance();
        CharSequence rendered = manager.render(getContext(), text, null, null);
        // the old text's drawables are let go before the new text is set
        manager.applySpans(this, rendered);
        super.setText(rendered, type);
    }
}

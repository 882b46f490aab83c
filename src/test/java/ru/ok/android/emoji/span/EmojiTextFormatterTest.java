/*
 * Checks EmojiTextFormatter.format, which hands back the text with an ImageSpan over each emoji
 * sequence, or the very same String object when it finds no emoji. The span offsets are in UTF-16
 * chars, so a surrogate pair or an emoji followed by a variation selector is covered by a two-char
 * span. A size passed through EmojiRenderOptions sets the drawable's intrinsic width.
 */
package ru.ok.android.emoji.span;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.ok.android.emoji.view.EmojiDrawable;

/** Emoji parsing: which characters of a text get an emoji image. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiTextFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final EmojiTextFormatter formatter = new EmojiTextFormatter();

    @Before
    public void setLoader() {
        // Installed through a static setter before each test: tasks run inline on the test thread,
        // loadImage does nothing, and logging is dropped, so no image is ever fetched.
        EmojiManager.setLoader(new EmojiLoader() {
            @Override public void runTask(Runnable r, boolean isQuery) { r.run(); }
            @Override public void loadImage(String uri, int width, int height, EmojiLoadCallback callback, String originUrl) { }
            @Override public Drawable convertDrawable(Drawable drawable) { return null; }
            @Override public void logEvent(String event, String... args) { }
        });
    }

    @Test
    public void spansEveryEmojiWithItsVariationSelector() {
        // Worked offsets: "hi " fills 0-2, the surrogate pair fills 3-4, giving span [3,5); " and
        // " fills 5-9, then U+2600 and the selector U+FE0F fill 10-11, giving [10,12). The
        // selector is therefore inside the span, and "!" at 12 is not.
        String text = "hi \uD83D\uDE00 and \u2600\uFE0F!";
        CharSequence out = formatter.format(context, text, null, null);

        // The characters are unchanged; only spans are added on top of them.
        assertEquals(text, out.toString());
        Spanned spanned = (Spanned) out;
        ImageSpan[] spans = spanned.getSpans(0, out.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(3, spanned.getSpanStart(spans[0]));
        assertEquals(5, spanned.getSpanEnd(spans[0]));
        assertEquals(10, spanned.getSpanStart(spans[1]));
        assertEquals(12, spanned.getSpanEnd(spans[1]));
        assertTrue(spans[0].getDrawable() instanceof EmojiDrawable);
    }

    @Test
    public void leavesTextWithoutEmojiAsItIs() {
        // é and → are non-ASCII but not emoji, so assertSame expects the input object itself back,
        // not a copy.
        String text = "plain text, \u00e9 and \u2192 arrows";
        assertSame(text, formatter.format(context, text, null, null));
    }

    @Test
    public void usesTheRequestedSize() {
        // A single surrogate-pair emoji rendered with size 40 should give a drawable 40 wide.
        CharSequence out = formatter.format(context, "\uD83D\uDE80", new ru.ok.android.emoji.view.EmojiRenderOptions(40), null);
        ImageSpan span = ((Spanned) out).getSpans(0, out.length(), ImageSpan.class)[0];
        assertEquals(40, span.getDrawable().getIntrinsicWidth());
    }
}

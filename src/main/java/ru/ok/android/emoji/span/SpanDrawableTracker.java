/*
 * Routes invalidations from emoji drawables inside ImageSpans to the TextViews that show them.
 * attach first detaches the view from the drawables in the text it currently holds, then registers
 * it with each EmojiDrawable or WebImageDrawable in the new text. Because detach reads the view's
 * current text, attach has to run before the new text is set. Each drawable shares one
 * TextViewCallback, kept in a map, across every view that shows it.
 */
package ru.ok.android.emoji.span;

import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import ru.ok.android.emoji.view.EmojiDrawable;

final class SpanDrawableTracker {
    /**
     * Weak keys let a drawable that is no longer referenced elsewhere drop out together with its
     * callback entry.
     */
    private Map<Drawable, TextViewCallback> callbacks = new WeakHashMap<Drawable, TextViewCallback>();

    public void attach(TextView textView, CharSequence text) {
        detach(textView);
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (ImageSpan imageSpan : spanned.getSpans(0, spanned.length(), ImageSpan.class)) {
                Drawable drawable = imageSpan.getDrawable();
                Class<? extends Drawable> clazz = drawable.getClass();
                // Exact class comparison, so subclasses of either drawable type are skipped.
                if (clazz == EmojiDrawable.class) {
                    attachDrawable(textView, drawable);
                } else if (clazz == WebImageDrawable.class) {
                    attachWebDrawable(textView, (WebImageDrawable) drawable);
                }
            }
        }
    }
    
    private void detach(TextView textView) {
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (ImageSpan imageSpan : spanned.getSpans(0, spanned.length(), ImageSpan.class)) {
                Drawable drawable = imageSpan.getDrawable();
                Class<? extends Drawable> clazz = drawable.getClass();
                if (clazz == EmojiDrawable.class) {
                    detachDrawable(textView, drawable);
                } else if (clazz == WebImageDrawable.class) {
                    detachWebDrawable(textView, (WebImageDrawable)drawable);
                }
            }
        }
    }

    private void attachDrawable(TextView textView, Drawable drawable) {
        TextViewCallback callback = callbacks.get(drawable);
        if (callback == null) {
            callback = new TextViewCallback();
            callbacks.put(drawable, callback);
        }
        callback.attach(textView);
        drawable.setCallback(callback);
    }
    
    private void attachWebDrawable(TextView textView, WebImageDrawable drawable) {
        attachDrawable(textView, drawable);
        // Unlike attachDrawable, this also points an already loaded inner drawable at the shared
        // callback.
        drawable.setCallbackAll(callbacks.get(drawable));
    }
    
    private void detachWebDrawable(TextView textView, WebImageDrawable drawable) {
        TextViewCallback callback = callbacks.get(drawable);
        if (callback != null) {
            callback.detach(textView);
            // The callback is cleared only when no view remains, since other views may still show
            // the same drawable.
            if (callback.isEmpty()) {
                callbacks.remove(drawable);
                drawable.setCallbackAll(null);
            }
        } else {
            // A drawable with no entry has its callbacks cleared anyway, which drops any callback
            // set on it elsewhere.
            drawable.setCallbackAll(null);
        }
    }

    private void detachDrawable(TextView textView, Drawable drawable) {
        TextViewCallback callback = callbacks.get(drawable);
        if (callback != null) {
            callback.detach(textView);
            if (callback.isEmpty()) {
                callbacks.remove(drawable);
                drawable.setCallback(null);
            }
        } else {
            drawable.setCallback(null);
        }
    }
}

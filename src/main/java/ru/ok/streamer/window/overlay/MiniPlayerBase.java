/*
 * Abstract CardView base for mini player overlay views, built from a context alone.
 */
package ru.ok.streamer.window.overlay;

import android.content.Context;

import androidx.cardview.widget.CardView;

public abstract class MiniPlayerBase extends CardView {
    public MiniPlayerBase(Context context) {
        super(context);
    }
}

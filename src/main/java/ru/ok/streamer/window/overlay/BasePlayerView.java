/*
 * Common CardView base type for every overlay player view the service shows.
 */
package ru.ok.streamer.window.overlay;

import android.content.Context;

import androidx.cardview.widget.CardView;

public abstract class BasePlayerView extends CardView {
    public BasePlayerView(Context context) {
        super(context);
    }
}

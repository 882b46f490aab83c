/*
 * RecyclerView holder exposing a single image view field that callers assign.
 */
package ru.ok.android.emoji;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.android.emoji.ui.custom.SimpleUrlImageView;

public final class EmojiViewHolder extends RecyclerView.ViewHolder {
    public SimpleUrlImageView imageView;

    protected EmojiViewHolder(View itemView) {
        super(itemView);
    }
}

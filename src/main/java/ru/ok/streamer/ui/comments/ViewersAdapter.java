/*
 * Shows viewer avatars from a list that setViewers replaces in full. Each row view carries its
 * UserInfo under tag_user. The adapter is every row's click listener and forwards that user to the
 * UserClickListener given at construction. Item ids come from user id hashes, so rows stay matched
 * across replacements. randomColor is a separate static helper that does not touch the list.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.ok.live.R;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public final class ViewersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * The palette that randomColor picks from.
     */
    private static int[] colors = {
            0xffef9a9a,
            0xfff48fb1,
            0xffce93d8,
            0xffb39ddb,
            0xff9fa8da,
            0xff90caf9,
            0xff81d4fa,
            0xff80deea,
            0xff80cbc4,
            0xffa5d6a7,
            0xffc5e1a5,
            0xffe6ee9c,
            0xfffff59d,
            0xffffe082,
            0xffffcc80,
            0xffffab91,
            0xffbcaaa4,
            0xffeeeeee,
            0xffb0bec5};
    private static final Random random = new Random();

    private final LayoutInflater inflater;

    private final UserClickListener listener;
    private final List<UserInfo> viewers = new ArrayList<>();

    public ViewersAdapter(Context context, UserClickListener listener) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int pos) {
        bindViewer((ViewerHolder) vh, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewerHolder(inflater.inflate(R.layout.item_viewer, parent, false));
    }

    private void bindViewer(ViewerHolder vh, int position) {
        final UserInfo user = viewers.get(position);
        vh.avatar.loadUrl(user.avatarUrl, R.drawable.ic_profile_empty);
        // The user is stored on the row view so onClick can recover it.
        vh.itemView.setTag(R.id.tag_user, user);
    }

    /**
     * Each call returns one of the 19 colors, each with equal chance.
     */
    public static int randomColor() {
        return colors[random.nextInt(colors.length)];
    }

    @Override
    public int getItemCount() {
        return viewers.size();
    }

    /**
     * Hash of the user id, or 0 when the id is null; users with equal ids share an item id.
     */
    @Override
    public long getItemId(int position) {
        final UserInfo user = viewers.get(position);
        return user.userId != null ? user.userId.hashCode() : 0;
    }

    /**
     * Copies the given list's elements, so later changes to the caller's list do not affect the
     * adapter. Every call redraws all rows.
     */
    public void setViewers(List<UserInfo> viewers) {
        this.viewers.clear();
        this.viewers.addAll(viewers);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // ViewerHolder sets this adapter as each row's listener, so v is a row view tagged with
        // its user.
        final UserInfo user = (UserInfo) v.getTag(R.id.tag_user);
        listener.onUserClicked(user);
    }

    final class ViewerHolder extends RecyclerView.ViewHolder {

        final ImageGlideCircleView avatar;

        public ViewerHolder(View view) {
            super(view);
            avatar = (ImageGlideCircleView) view.findViewById(R.id.avatar);
            view.setOnClickListener(ViewersAdapter.this);
        }

        @Override
        public String toString() {
            return "STRM-467 Viewer avatar " + super.toString();
        }
    }

    public interface UserClickListener {
        void onUserClicked(UserInfo userInfo);
    }
}

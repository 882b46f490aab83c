/*
 * Supplies the two pages of the player's ViewPager2. Each page is a CommentsLayout that gets the
 * comments list from the shared controls view. Page 1 also receives the controls view itself,
 * which is moved out of any earlier parent. setType then tells each page its index.
 */
package ru.ok.streamer.ui.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.live.R;

public class CommentsPagerAdapter extends RecyclerView.Adapter<CommentsPagerAdapter.CommentsPageHolder> {

    /**
     * Must be a VideoControlsView.ControlsLayout, because onCreateViewHolder casts it to that
     * type.
     */
    private View controls;

    public CommentsPagerAdapter(View controls) {
        this.controls = controls;
    }

    @Override
    public CommentsPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CommentsLayout commentsView = (CommentsLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_comments_view, parent, false);
        commentsView.setCommentsRecyclerView(((VideoControlsView.ControlsLayout)controls).getCommentsContainer().getCommentsList());
        return new CommentsPageHolder(commentsView);
    }

    @Override
    public void onBindViewHolder(CommentsPageHolder holder, int position) {
        holder.showPage(position);
    }

    @Override
    public int getItemCount() {
        // The count is fixed: page 0 and page 1, which holds the controls.
        return 2;
    }

    public class CommentsPageHolder extends RecyclerView.ViewHolder {

        View pageView;

        public CommentsPageHolder(View itemView) {
            super(itemView);
            pageView = itemView;
        }

        /**
         * Controls are moved only into an empty page, so rebinding a page that already holds them
         * changes nothing. removeView runs first because an Android view can have only one parent
         * and addView would throw otherwise.
         */
        public void showPage(int position) {
            if (position == 1) {
                // second page hosts the player controls
                if (((ViewGroup)pageView).getChildCount() == 0) {
                    if (controls.getParent() != null) {
                        ((ViewGroup)controls.getParent()).removeView(controls);
                    }
                    ((ViewGroup)pageView).addView(controls);
                }
            }
            ((CommentsLayout)pageView).setType(position);
        }

    }
}

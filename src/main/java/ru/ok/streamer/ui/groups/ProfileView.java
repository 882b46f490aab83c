/*
 * A compound view that inflates profile_item into itself and styles the name from three
 * ProfileView attributes: its color, its top margin and its text appearance. bind fills the name
 * and avatar from a User, with the static profile placeholder as fallback. The adapter position is
 * only stored for callers; the view never reads it.
 */
package ru.ok.streamer.ui.groups;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.ok.live.R;
import ru.ok.model.User;
import ru.ok.streamer.ResourceIds;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public final class ProfileView extends RelativeLayout {


    /**
     * Static and mutable, so reassigning either placeholder affects every ProfileView bound
     * afterwards.
     */
    public static int profileEmptyResId = R.drawable.ic_profile_empty;
    public static int groupEmptyResId = R.drawable.ic_group_empty;

    protected TextView nameView;
    protected ImageGlideCircleView avatarView;
    private int adapterPosition;

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context,attrs);
    }

    private void applyAttributes(Context context,AttributeSet attrs) {
        // Indexes follow ProfileView: 0 is the text style, 1 the name top margin, 2 the name
        // color.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.ProfileView, 0, 0);
        // Without the attribute the color int -1 is used, which is opaque white.
        int nameColor = a.getColor(R.styleable.ProfileView_profileNameTint, -1);
        // -1 marks a missing margin; setTopMargin skips negative values, so the layout's own
        // margin is kept.
        int textTopMargin = a.getDimensionPixelOffset(R.styleable.ProfileView_profileNameMargin, -1);
        int textStyle = a.getResourceId(R.styleable.ProfileView_profileNameAppearance, -1);
        a.recycle();

        LayoutInflater.from( context ).inflate( R.layout.profile_item,this, true);
        nameView = (TextView) findViewById(R.id.name);
        nameView.setTextColor(nameColor);

        avatarView = (ImageGlideCircleView) findViewById(R.id.avatar);
        // Applied after the color, so an appearance that defines a text color replaces the tint.
        if (textStyle > 0) {
            nameView.setTextAppearance(getContext(), textStyle);
        }

        setTopMargin(textTopMargin);
    }

    private void setTopMargin(int textTopMargin) {
        if (textTopMargin >= 0) {
            MarginLayoutParams lp = (MarginLayoutParams) nameView.getLayoutParams();
            lp.topMargin = textTopMargin;
            nameView.setLayoutParams(lp);
        }
    }

    public void  setTitle(String title) {
        if (nameView != null) {
            nameView.setText(title);
        }
    }

    /**
     * user must be non-null; the avatar falls back to profileEmptyResId.
     */
    public void bind(User user) {
        setTitle(user.getName());
        loadAvatar(user.getPhotoUrl(), profileEmptyResId);
    }


    public void loadAvatar(String url, int defaultPicResId) {
        avatarView.loadUrl(url, defaultPicResId);
    }

    public ImageView getAvatarImageView(){
        return avatarView;
    }

    public void setAdapterPosition(int position) {
        adapterPosition = position;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }
}

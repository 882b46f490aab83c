/*
 * Keeps pull-to-refresh from starting while the app bar is not at its resting position, by
 * reporting that the child can still scroll up whenever the app bar's top is not zero. The app bar
 * is fetched lazily from an AppBarActivity context and cached.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import ru.ok.streamer.ui.main.AppBarActivity;

public final class SwipeAppBarRefreshLayout extends SwipeRefreshLayout {

    private AppBarLayout appBarLayout;

    public SwipeAppBarRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isAppBarScrolled() {
        if (appBarLayout == null && getContext() instanceof AppBarActivity) {
            appBarLayout = ((AppBarActivity) getContext()).getAppBar();
        }

        return (appBarLayout != null) && (appBarLayout.getTop() != 0);
    }

    @Override
    public boolean canChildScrollUp() {
        if (isAppBarScrolled()) {
            return true;
        }
        return super.canChildScrollUp();
    }

}

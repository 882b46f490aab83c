/*
 * Keeps an AppBarLayout from reacting to touch drags on itself and lets it take part in nested
 * scrolls and flings only while the list driving the scroll is not scroll-locked. Each nested
 * scroll start finds that list from the scroll target and recomputes the enabled flag, and the
 * fling that follows reuses that flag.
 */
package ru.ok.streamer.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.SwipeAppBarRefreshLayout;

public class CustomAppBarBehavior extends AppBarLayout.Behavior {

    private RecyclerView recyclerView;
    private boolean enabled;

    public CustomAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Returning false here means the app bar cannot be dragged directly by touch; it moves
        // only through nested scrolling.
        setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes) {
        // Any other kind of target leaves the list cached from an earlier scroll in place.
        if (target instanceof RecyclerView) {
            this.recyclerView = (RecyclerView) target;
        } else if (target instanceof SwipeAppBarRefreshLayout) {
            this.recyclerView = target.findViewById(R.id.recyclerView);
        }
        updatedEnabled();
        return enabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public boolean onNestedFling(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View target, float velocityX, float velocityY, boolean consumed) {
        // Uses the flag set at the last scroll start, so a refused start also refuses its fling.
        return enabled && super.onNestedFling(parent, child, target, velocityX, velocityY, consumed);
    }

    /**
     * If no list has ever been found, scrolling stays disabled.
     */
    private void updatedEnabled() {
        this.enabled = false;

        if (recyclerView != null) {
            this.enabled = !UiUtils.isScrollLocked(recyclerView);
        }
    }

}

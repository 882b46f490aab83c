/*
 * Slides two sheets, the top container with its drag handle and the cluster list, up from this
 * layout's bottom edge by offsetting their tops instead of changing their layout. onLayout keeps
 * those offsets across layout passes. Open and close calls, a delayed handler and touch handling
 * move the sheets through ViewOffsetAnimator or offsetTopAndBottom. onInterceptTouchEvent chooses
 * draggedView on ACTION_DOWN and takes over the gesture on ACTION_MOVE. onTouchEvent then drags
 * that sheet and, on release, flings it to an open, peek or closed position.
 */
package ru.ok.streamer.ui.widget.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.utils.map.PaddingCallback;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

public final class FrameMapLayout extends FrameLayout {
    private RecyclerView topList;
    private RecyclerView clusterList;

    private View topContainer;
    private View dragHandle;

    private PaddingCallback paddingListener;

    /**
     * 160dp in pixels: how much of a tall sheet shows at its peek position, whether it was opened
     * in code or dragged there.
     */
    private final int peekHeight;
    private final int touchSlop;

    /**
     * Runs applyDelayedTop after a delay. It is cancelled by collapseTop, by a touch that picks
     * the top container, and on detach.
     */
    private final DelayedUpdateHandler scheduler = new DelayedUpdateHandler();

    /**
     * Open flags. The expand and collapse methods return early when the flag already matches;
     * dragging never changes these flags.
     */
    private boolean topOpen;

    private boolean clusterOpen;
    /**
     * On the first layout there are no saved positions, so that pass places both sheets at the
     * bottom edge, fully hidden.
     */
    private boolean firstLayout = true;


    /**
     * The sheet chosen on ACTION_DOWN. It stays set until a clamp or a release ends the drag, or
     * until the next ACTION_DOWN resets it.
     */
    private View draggedView;
    private float lastY;
    private VelocityTracker velocityTracker;
    /**
     * Y of the ACTION_DOWN that picked draggedView; the slop checks in both touch methods measure
     * from this point.
     */
    private float touchStartY;

    public FrameMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.peekHeight = (int)(UiUtils.dpToPx(getContext(), 160));
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int topListY = 0;
        int clusterListY = 0;

        // super.onLayout puts the children back at their layout positions, which would undo
        // offsetTopAndBottom, so both tops are read first and restored afterwards.
        topListY = topContainer.getTop();
        clusterListY = clusterList.getTop();
        super.onLayout(changed, l, t, r, b);

        if (firstLayout) {
            int initTop = getHeight();
            firstLayout = false;
            placeView(clusterList, initTop);
            placeView(topContainer, initTop);
            return;
        }

        placeView(this.clusterList, clusterListY);
        placeView(this.topContainer, topListY);
    }

    /**
     * Moves the view so its top equals setPos; its height is unchanged.
     */
    private void placeView(View listView, int setPos) {
        int dy = setPos - listView.getTop();
        listView.offsetTopAndBottom(dy);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topList = findViewById(R.id.list_top);
        topContainer = findViewById(R.id.top_container);
        clusterList = findViewById(R.id.list_cluster);
        dragHandle = findViewById(R.id.drag);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending applyDelayedTop so it cannot run after the view is detached.
        scheduler.cancel();
    }

    public void setMap(PaddingCallback paddingListener) {
        this.paddingListener = paddingListener;
    }

    /**
     * Slides the cluster list below the bottom edge; does nothing if the cluster is already
     * flagged closed.
     */
    public void collapseCluster() {
        if (!clusterOpen) {
            return;
        }
        clusterOpen = false;
        hideView(clusterList);
    }

    public void collapseTop() {
        // Cancels a pending delayed open before the flag check, so a scheduled re-open cannot
        // follow even when the top is already closed.
        scheduler.cancel();

        if (!topOpen) {
            return;
        }
        topOpen = false;
        hideView(topContainer);
    }

    private void hideView(View listView) {
        // A top equal to getHeight() puts the sheet at the bottom edge, fully out of view.
        int targetOffset = getHeight();
        boolean isCluster = listView == clusterList;
        DebugLog.debugFormat("targetOffset: %d for %s",
                targetOffset, isCluster ? "cluster" : "top");
        ViewOffsetAnimator.slideTo(listView, targetOffset);
        updatePadding();
    }

    /**
     * Called by hideView and animateToOpen. It sets the same bottom padding for opening and
     * closing, and does nothing until setMap has supplied a callback.
     */
    private void updatePadding() {
        if (paddingListener != null) {
            // hard-coded dp
            int padding = UiUtils.dpToPxRounded(getContext(), 16);
            paddingListener.setPadding(0, 0, 0, padding);
        }
    }

    /**
     * Does nothing if the cluster is already flagged open, so a cluster that was dragged down is
     * not moved back up by this call.
     */
    public void expandCluster() {
        if (clusterOpen) {
            return;
        }

        clusterOpen = true;

        animateToOpen(clusterList);
    }

    /**
     * sendEmptyMessageDelayed queues another message on each call instead of replacing the pending
     * one; cancel removes all of them.
     */
    public void scheduleUpdate() {
        this.scheduler.schedule();
    }

    private void applyDelayedTop() {
        // Skips when the top is flagged open and its top is at or below the open offset; this also
        // holds after the user dragged it down.
        if (topOpen && topContainer.getTop() >= getOpenOffset(topContainer)) {
            return;
        }

        // The flag follows whether the inner list has any height, but the container is animated
        // either way.
        topOpen = topList.getHeight() > 0;
        animateToOpen(topContainer);
    }

    private void animateToOpen(View listView) {
        // The larger target wins. With height 1000, peek 400 and a 300-tall sheet, max(600, 700) =
        // 700 shows the whole sheet; an 800-tall sheet gets max(600, 200) = 600, so only the peek
        // height shows.
        int targetOffset = Math.max(this.getHeight() - this.peekHeight,
                this.getHeight() - listView.getHeight());
        boolean isCluster = listView == clusterList;
        DebugLog.debugFormat("targetOffset: %d for %s",
                targetOffset, isCluster ? "cluster" : "top");
        // A sheet whose bottom is at or below the parent's bottom slides in with animation; a
        // sheet already higher jumps straight to the target.
        if (listView.getTop() + listView.getHeight() >= this.getHeight()) {
            ViewOffsetAnimator.slideTo(listView, targetOffset);
        } else {
            listView.offsetTopAndBottom(targetOffset - listView.getTop());
        }
        updatePadding();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Without a claimed drag, or after a clamp has ended one, moves go to FrameLayout.
                if (draggedView == null) {
                    return super.onTouchEvent(event);
                }

                velocityTracker.addMovement(event);

                float y = event.getY();
                float touchDeltaY = y - this.lastY;
                // deltaY stays 0 while the finger is inside the slop, so those moves are consumed
                // without moving the view.
                float deltaY = 0;
                boolean moving = true;

                DebugLog.debugFormat("y: %f, prevY: %f, deltaY: %f", y, lastY, deltaY);
                this.lastY = y;

                float listTop = draggedView.getTop();
                int listOpenY = getOpenOffset(draggedView);
                boolean alreadyMoving = Math.abs(y - touchStartY) >= touchSlop;
                // within the touch slop the view is not moved
                if (alreadyMoving) {
                    // Clamp at the open offset. With open offset 200, top 210 and a finger move of
                    // -30, the view moves -10 and the drag ends.
                    if (listTop + touchDeltaY < listOpenY) {
                        DebugLog.debugFormat("Top reached: listTop: %f, minY: %d", listTop, listOpenY);
                        deltaY = listOpenY - listTop;
                        moving = false;
                    } else {
                        deltaY = touchDeltaY;
                    }

                    // The lowest allowed top keeps the drag handle visible for the top container,
                    // or min(peekHeight, height) of the cluster list.
                    int visibleHeight = draggedView == topContainer
                            ? dragHandle.getHeight() : Math.min(peekHeight, draggedView.getHeight());
                    if (listTop + deltaY > this.getHeight() - visibleHeight) {
                        int maxY = this.getHeight() - visibleHeight;
                        DebugLog.debugFormat("Bottom reached: listTop: %f, maxY: %d", listTop, maxY);
                        deltaY = maxY - listTop;
                        moving = false;
                    }
                }

                DebugLog.debugFormat("Offset by: %f", deltaY);
                this.draggedView.offsetTopAndBottom((int) deltaY);

                // A clamped drag ends here without a fling, and the following moves fall through
                // to super.
                if (!moving) {
                    this.draggedView = null;
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (draggedView != null) {
                    DebugLog.debug("End dragging");

                    velocityTracker.addMovement(event);
                    // Velocity in pixels per second; a positive value means the finger was moving
                    // down.
                    velocityTracker.computeCurrentVelocity(1000);
                    float yVelocity = velocityTracker.getYVelocity();
                    velocityTracker.recycle();
                    velocityTracker = null;

                    // Here visibleHeight is min(peekHeight, height) for both sheets, unlike the
                    // drag clamp, which uses the handle height for the top container.
                    int visibleHeight = Math.min(this.peekHeight, this.draggedView.getHeight());
                    int targetOffset;

                    if (draggedView == topContainer) {
                        int closeOffset = getHeight() - visibleHeight;
                        int openOffset = getOpenOffset(draggedView);
                        // A top container released at or below its peek position drops to show
                        // only the handle on a downward fling, and returns to the peek position
                        // otherwise. Released above the peek position, it goes to the peek
                        // position on a downward fling and opens on an upward one.
                        boolean stayClosed = draggedView.getTop() >= closeOffset;
                        if (stayClosed) {
                            if (yVelocity > 0) {
                                targetOffset = getHeight() - dragHandle.getHeight();
                            } else {
                                targetOffset = closeOffset;
                            }
                        } else {
                            if (yVelocity > 0) {
                                targetOffset = closeOffset;
                            } else {
                                targetOffset = openOffset;
                            }
                        }
                    } else {
                        // The cluster list goes to its peek position on a downward fling and opens
                        // otherwise.
                        targetOffset = yVelocity > 0 ? getHeight() - visibleHeight
                                : getOpenOffset(draggedView);
                    }

                    // Distance divided by speed, in milliseconds, capped at 800: 300px at 1500
                    // px/s gives 200 ms. A result that is not positive leaves the animator's
                    // default duration.
                    long duration = (long) ((targetOffset - draggedView.getTop()) * 1000f / yVelocity);
                    duration = Math.min(duration, 800);
                    ViewOffsetAnimator.slideToWithDuration(this.draggedView, targetOffset, duration);
                    this.draggedView = null;
                }
            // ACTION_UP and ACTION_CANCEL fall through to here and still return FrameLayout's
            // result.
            default:
        }
        return super.onTouchEvent(event);
    }

    /**
     * The top position that shows the whole view, clamped at 0 so a view taller than the parent
     * stays pinned to the top edge.
     */
    private int getOpenOffset(View listView) {
        return Math.max(0, this.getHeight() - listView.getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with no dragged view. The cluster list is checked first, so
                // it takes the touch where both sheets are under the finger.
                draggedView = null;

                // A touch above the cluster list closes it and schedules the delayed opening of
                // the top container.
                if (!checkListTouch(clusterList, clusterList, event)) {
                    collapseCluster();
                    scheduleUpdate();
                }

                // The top container is checked only when the cluster did not take the touch; if it
                // takes the touch, the pending open is cancelled.
                if (draggedView == null) {
                    checkListTouch(topContainer, topList, event);
                    if (draggedView != null) {
                        scheduler.cancel();
                    }
                }

                if (draggedView != null) {
                    touchStartY = event.getY();
                    DebugLog.debugFormat("start y: %f", touchStartY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) {
                    int currentPosition = draggedView.getTop();
                    float y = event.getY();
                    float deltaY = y - touchStartY;

                    int listOpenY = getOpenOffset(draggedView);
                    DebugLog.debugFormat("currentPosition: %d, listOpenY: %d, y: %f, touch deltaY: %f",
                            currentPosition, listOpenY, y, deltaY);
                    boolean start = isOnHandle(draggedView, y);
                    // Take over the gesture when an open sheet is pulled down, a partly open sheet
                    // is pushed up, the top container below its open offset moves past the slop in
                    // either direction, or the touch is on the handle. Returning true sends the
                    // following events to onTouchEvent.
                    if (currentPosition == listOpenY && deltaY > 0
                            || currentPosition > listOpenY && deltaY < 0
                            || draggedView == topContainer && currentPosition > listOpenY && Math.abs(deltaY) > touchSlop
                            || start) {
                        DebugLog.debug("Start drag");

                        // lastY starts at this move, so the first delta in onTouchEvent is
                        // measured from here.
                        lastY = y;
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);

                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Only the top container has a handle: the band from its top down by dragHandle's height.
     * Always false for the cluster list.
     */
    private boolean isOnHandle(View listView, float y) {
        int top = listView.getTop();
        return  listView == topContainer
                && y >= top && y <= top + dragHandle.getHeight();
    }

    // Returns whether the touch is below the view's top, even if the list can't be dragged
    private boolean checkListTouch(View listView, RecyclerView list, MotionEvent event) {
        float listTop = listView.getTop();
        float y = event.getY();
        boolean isInList = y >= listTop;
        boolean touched = isInList;
        DebugLog.verboseFormat("listTop %f, y: %f, isInList: %s, list: %s",
                listTop, y, isInList, list == clusterList ? "cluster" : "top");
        if (isInList) {
            if (!isOnHandle(listView, y)) {
                // Away from the handle, the list can be dragged only when findFirstCompletelyVisibleItemPosition() is 0.
                int firstPosition = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                isInList &= firstPosition == 0;
                DebugLog.verboseFormat("firstVisible %d, isInList: %s", firstPosition, isInList);

            }
            // draggedView is set only when the touch may drag; otherwise it keeps its current
            // value.
            if (isInList) {
                draggedView = listView;
            }
        }
        return touched;
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the layout and runs applyDelayedTop there. Every message uses what 0.
     */
    private final class DelayedUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            FrameMapLayout.this.applyDelayedTop();
        }

        void schedule() {
            sendEmptyMessageDelayed(0, ViewConfiguration.getJumpTapTimeout());
        }

        void cancel() {
            removeMessages(0);
        }
    }
}

/*
 * Holds stateless static helpers for screens. They convert dp to pixels and size cards from
 * display metrics and the tablet check, and they show or hide the soft keyboard through the
 * focused view's window. They toggle view visibility and keep an empty view in step with a
 * RecyclerView adapter, run actions once a view is laid out, and set up a WebView parent and its
 * teardown. For the window they switch system-bar flags for edge-to-edge and immersive player
 * modes and pad views by the system insets. Several public methods are plain aliases that delegate
 * to another helper and return the same value.
 */
package ru.ok.streamer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ok.android.utils.NumberFormatter;

/**
 * Screen metrics, keyboard, window and inset helpers shared by the screens.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Rounds to the nearest pixel: 1dp at density 2.625 gives 3, while dpToPxInt truncates the
     * same value to 2.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dpToPxF(context, dp));
    }

    public static int dpToPxInt(Context context, float dp) {
        return (int) dpToPxF(context, dp);
    }

    public static int dpToPxRounded(Context context, float dp) {
        return Math.round(dpToPxF(context, dp));
    }

    /**
     * COMPLEX_UNIT_DIP multiplies dp by the display density, so 10dp at density 2 gives 20.0.
     */
    public static float dpToPxF(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float dpToPxFloat(Context context, float dp) {
        return dpToPxF(context, dp);
    }

    /**
     * This is the width in the current orientation, so it changes on rotation; getDisplayWidth
     * returns the shorter side, which stays the same in either orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /** Width of a movie card: the screen width, split in two columns on tablets. */
    public static int getMovieCardWidth(Context context) {
        int width = getScreenWidth(context);
        // Integer division: a width of 1281 on a tablet gives 640.
        return isTablet(context) ? width / 2 : width;
    }

    /** Preview width to request for a stream card. */
    public static int getPreviewSize(Context context) {
        return getMovieCardWidth(context);
    }

    /** Thumbnail width for movie images loaded in the given context. */
    public static int createOptions(Context context) {
        return getMovieCardWidth(context);
    }

    public static int from(Context context) {
        return createOptions(context);
    }

    public static boolean isTablet(Context context) {
        // The masked size values are ordered, so large and xlarge layouts both count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String formatCount(Resources resources, long count) {
        return NumberFormatter.format(count);
    }

    // keyboard

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The view takes focus first, because the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** @return true if the keyboard was shown and is being hidden */
    public static boolean hideKeyboard(Activity activity) {
        if (activity == null) {
            return false;
        }
        // With nothing focused, the decor view's window token is used, which still belongs to the
        // activity's window.
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        return hideKeyboardFromView(focus);
    }

    public static boolean hideKeyboard(Context context) {
        // Contexts that are not activities have no current focus to hide from, so this returns
        // false.
        return context instanceof Activity && hideKeyboard((Activity) context);
    }

    public static boolean hideKeyboard(View view) {
        return hideKeyboardFromView(view);
    }

    public static boolean hideKeyboardFromView(View view) {
        if (view == null) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns false when no input method service is available.
        return imm != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setupEditText(EditText editText) {
        // Without an extracted editor, the full-screen input UI does not replace the screen in
        // landscape.
        editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    // visibility

    public static void setViewsVisibility(int visibility, View... views) {
        // Null entries are skipped, so optional views can be passed as they are.
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void showViews(View... views) {
        setViewsVisibility(View.VISIBLE, views);
    }

    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Views whose layout params carry no margins are left unchanged.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
            // Setting the params again makes the view lay out with the new margins.
            view.setLayoutParams(lp);
        }
    }

    public static void setImage(Context context, ImageView imageView, int drawableRes) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableRes));
    }

    // layout

    /** Runs the action once the view has been laid out (at once if it already is). */
    public static void runAfterLayout(final View view, final Runnable action) {
        // A view laid out at zero width or height counts as not laid out, so the action waits for
        // a later layout pass.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before the action runs, so the action runs only once
                // even if more layout passes follow.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }

    /** Runs the action once the view is attached and laid out. */
    public static void runWhenReady(View view, Runnable action) {
        // Posting defers the check until the view's message queue runs, which is after the current
        // pass.
        view.post(() -> runAfterLayout(view, action));
    }

    // lists

    private static boolean isListEmpty(RecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // A list with no adapter counts as empty.
        return adapter == null || adapter.getItemCount() == 0;
    }

    /** Shows the empty view in place of the list while the list has no items. */
    public static void updateEmptyViewVisibility(RecyclerView recyclerView, View emptyView) {
        boolean empty = isListEmpty(recyclerView);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the list's space in the layout while the empty view
        // shows.
        recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
    }

    public static void updateEmptyView(RecyclerView recyclerView, View emptyView) {
        updateEmptyViewVisibility(recyclerView, emptyView);
    }

    /** Keeps the empty view in step with the list's adapter contents. */
    public static void attachEmptyView(final RecyclerView recyclerView, final View emptyView) {
        // Sync once now, because the observer only reacts to later changes.
        updateEmptyViewVisibility(recyclerView, emptyView);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Only the adapter present at this call is observed; an adapter set later is not tracked.
        if (adapter != null) {
            // Only changes that can alter the item count are handled: full changes, insertions and
            // removals.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    updateEmptyViewVisibility(recyclerView, emptyView);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    updateEmptyViewVisibility(recyclerView, emptyView);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    updateEmptyViewVisibility(recyclerView, emptyView);
                }
            });
        }
    }

    /** A list that cannot scroll (all items fit) locks scrolling of what surrounds it. */
    public static boolean isScrollLocked(RecyclerView recyclerView) {
        // A list that can scroll in neither direction counts as locked; an empty list counts as
        // locked too.
        return !recyclerView.canScrollVertically(1) && !recyclerView.canScrollVertically(-1);
    }

    public static void setupRecyclerView(RecyclerView recyclerView) {
        // An existing layout manager is kept.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        recyclerView.setHasFixedSize(true);
    }

    public static void configurePager(ViewPager pager, int pageCount) {
        // Zero or negative page counts still keep one page on each side.
        pager.setOffscreenPageLimit(Math.max(1, pageCount));
    }

    // window

    /** Lets the content draw under transparent status and navigation bars. */
    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        // The status bar colour can be set only from Lollipop on; older versions get only the
        // layout flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        }
        // The content is laid out under the status bar, and the system bars keep their space in
        // the layout, so insets do not jump when the bars toggle.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }

    /** Pads the view by the system bars' insets, keeping its own padding. */
    public static void applyInsets(View view) {
        if (view == null) {
            return;
        }
        // The original padding is captured once, so repeated inset passes add to it rather than
        // stacking on top of each other.
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                    right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for an insets pass now, so the padding is applied without waiting for the next
        // change.
        view.requestApplyInsets();
    }

    public static void applyWindowInsets(View view) {
        applyInsets(view);
    }

    public static void setupContainer(View container) {
        applyInsets(container);
    }

    public static void prepareContainer(View container) {
        applyInsets(container);
    }

    public static void setupWebViewParent(View parent) {
        applyInsets(parent);
    }

    public static void releaseWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        // The WebView is detached from its parent before it is stopped and destroyed.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }

    /** Player controls shown: the system bars come back. */
    public static void onControlsShown(Activity activity) {
        // Drops the fullscreen and hide-navigation flags, so the bars reappear, but keeps the
        // layout flags so the content does not shift.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** Player controls hidden: the system bars hide too (immersive). */
    public static void onControlsHidden(Activity activity) {
        // Sticky immersive mode lets a swipe reveal the bars for a moment without clearing these
        // flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}

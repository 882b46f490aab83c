/*
 * Shows a full-screen popup below an anchor view that reacts to successive taps by placing an
 * image, swapping it twice while playing a sound, and then fading out. The static shouldShowJoke
 * gates display on the date, a boolean read through PMS (default true) and the last year saved in
 * shared preferences, while saveShownYear stores the current year to close that gate. Callers
 * construct the popup, optionally set a listener, then call show. The touch interceptor counts
 * finger lifts and drives onTap. Dismissing releases the MediaPlayer, and show recreates it so the
 * instance can be reused.
 */
package ru.ok.streamer.ui.joke;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.Calendar;

import ru.ok.live.R;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.app.pms.PMS;

public class JokePopup implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {

    private final PopupWindow popup;
    private final View anchorView;
    private final FrameLayout container;
    private final ImageView jokeImage;

    private int tapCount = 0;
    private MediaPlayer player;
    private OnFinishListener listener;


    public JokePopup(Context context, View anchorView) {
        this.anchorView = anchorView;
        container = new FrameLayout(context);
        jokeImage = new ImageView(context);
        player = MediaPlayer.create(context, R.raw.crack);
        jokeImage.setImageResource(R.drawable.joke_0);
        jokeImage.setVisibility(View.INVISIBLE);
        // The image is 2048 by 2048 so showJokeAt can center it on the tap by subtracting half of
        // each side.
        container.addView(jokeImage, 2048, 2048);
        popup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(this);
    }

    public static boolean shouldShowJoke(Context context) {
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR);

        SharedPreferences sp = context.getSharedPreferences("joke_pref", Context.MODE_PRIVATE);

        // A stored year of 0 (the default) lets the first qualifying day pass, and after
        // saveShownYear the stored year equals the current one, so it returns false until next
        // year.
        return month == Calendar.APRIL && dayOfMonth == 1 &&
                PMS.from(context.getApplicationContext()).getBooleanValue("joke.show", true) &&
                sp.getInt("year", 0) < year;
    }

    public static void saveShownYear(Context context) {
        int year = Calendar.getInstance().get(Calendar.YEAR);

        SharedPreferences sp = context.getSharedPreferences("joke_pref", Context.MODE_PRIVATE);
        sp.edit().putInt("year", year).apply();
    }

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }


    public void show() {
        // dismiss nulls the player after releasing it, so a second show needs a fresh instance
        // before any tap calls start.
        if (player == null) {
            player = MediaPlayer.create(container.getContext(), R.raw.crack);
        }
        popup.showAsDropDown(anchorView);
        container.getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void dismiss() {
        // The popup closes and the player is released only once the 100 ms fade to transparent
        // finishes.
        container.animate().setDuration(100).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                popup.dismiss();
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        });
    }

    @Override
    public boolean onPreDraw() {
        container.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning false cancels this single draw pass; the listener removes itself first, so
        // only one frame is skipped.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Post-increment passes the count before bumping it, so the first lift is step 0
                // and the fourth reaches the default branch.
                onTap(tapCount++, event.getX(), event.getY());
                break;
        }

        // Returning false leaves the event to the popup's normal handling.
        return false;
    }

    private void onTap(int tapIndex, float x, float y) {
        switch (tapIndex) {
            case 0:
                showJokeAt(x, y);
                break;

            case 1:
                jokeImage.setImageResource(R.drawable.joke_1);
                break;

            case 2:
                player.start();
                jokeImage.setImageResource(R.drawable.joke_2);
                break;

            default:
                if (listener != null) {
                    listener.onFinished();
                }

                dismiss();
                // Resetting lets a later show start again from step 0.
                tapCount = 0;
        }
    }

    private void showJokeAt(float x, float y) {
        player.start();

        // A tap at (300, 500) puts the image's top-left at (-724, -524), centering it on the
        // finger.
        jokeImage.setX(x - 1024);
        jokeImage.setY(y - 1024);
        jokeImage.setImageResource(R.drawable.joke_0);
        jokeImage.setVisibility(View.VISIBLE);

        OneLog.logUiClick("joke");
    }

    public interface OnFinishListener {

        void onFinished();

    }
}

/*
 * Runs a once-a-year April 1 joke: a full-screen popup over an anchor view counts taps, steps
 * through crack images and a sound, then fades out and tells a listener it has finished.
 * shouldShowJoke gates the show on the date, a boolean setting and the last year stored in private
 * preferences. markJokeShownThisYear stores the current year, so the gate stays closed until the
 * next year. The popup's touch interceptor drives the tap sequence, and dismissing the popup
 * releases the media player, which show creates again when needed.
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
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.OneLog;

public class JokeOverlay implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {

    public interface OnJokeFinishedListener {
        void onFinished();
    }

    /**
     * All four conditions must hold: the month is April, the day is the 1st in the device's
     * calendar, the joke.show setting (default true) is on, and the stored year (default 0) is
     * earlier than the current one.
     */
    public static boolean shouldShowJoke(Context context) {
        Calendar date = Calendar.getInstance();
        int monthOfYear = date.get(Calendar.MONTH);
        int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
        int year = date.get(Calendar.YEAR);
        SharedPreferences sp = context.getSharedPreferences("joke_pref", Context.MODE_PRIVATE);
        return (monthOfYear == Calendar.APRIL)
                && (dayOfMonth == 1)
                && PMS.from(context.getApplicationContext()).getBooleanValue("joke.show", true)
                && (sp.getInt("year", 0) < year);
    }

    public static void markJokeShownThisYear(Context context) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        SharedPreferences sp = context.getSharedPreferences("joke_pref", Context.MODE_PRIVATE);
        sp.edit().putInt("year", year).apply();
    }

    private final View anchor;
    private final FrameLayout container;
    private final ImageView image;
    private final PopupWindow popup;
    private OnJokeFinishedListener listener;
    /**
     * Number of taps seen so far; it is reset to 0 after the final step.
     */
    private int tapCount = 0;
    private MediaPlayer sound;

    public JokeOverlay(Context context, View anchor) {
        this.anchor = anchor;
        container = new FrameLayout(context);
        image = new ImageView(context);
        sound = MediaPlayer.create(context, R.raw.crack);
        image.setImageResource(R.drawable.joke_0);
        image.setVisibility(View.INVISIBLE);
        // The image is 2048 by 2048 px, so offsetting it by 1024 centres it on the tap.
        container.addView(image, 2048, 2048);
        popup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(this);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (sound != null) {
                    sound.release();
                    sound = null;
                }
            }
        });
    }

    public void setListener(OnJokeFinishedListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (sound == null) {
            sound = MediaPlayer.create(container.getContext(), R.raw.crack);
        }
        popup.showAsDropDown(anchor);
        // The pre-draw listener removes itself and returns false, so the first draw after showing
        // is cancelled once.
        container.getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void hide() {
        container.animate().setDuration(100).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                popup.dismiss();
            }
        });
    }

    @Override
    public boolean onPreDraw() {
        container.getViewTreeObserver().removeOnPreDrawListener(this);
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Only finger-up events count as taps, and the post-increment hands the step its
            // zero-based index. Returning false leaves the event unconsumed.
            handleTapStep(tapCount++, motionEvent.getX(), motionEvent.getY());
        }
        return false;
    }

    private void handleTapStep(int count, float x, float y) {
        // Tap 1 places the first crack at the touch point, and tap 2 swaps the image. Tap 3 plays
        // the sound again and shows the last image. Tap 4 or later notifies the listener, fades
        // the overlay out over 100 ms and dismisses it.
        switch (count) {
            case 0:
                showCrackAt(x, y);
                break;
            case 1:
                image.setImageResource(R.drawable.joke_1);
                break;
            case 2:
                sound.start();
                image.setImageResource(R.drawable.joke_2);
                break;
            default:
                if (listener != null) {
                    listener.onFinished();
                }
                hide();
                tapCount = 0;
        }
    }

    private void showCrackAt(float x, float y) {
        sound.start();
        image.setX(x - 1024);
        image.setY(y - 1024);
        image.setImageResource(R.drawable.joke_0);
        image.setVisibility(View.VISIBLE);
        OneLog.logUiClick("joke");
    }

}

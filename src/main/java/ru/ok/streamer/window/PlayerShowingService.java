/*
 * Hosts the floating mini player as a service that shows at most one overlay window through
 * WindowManager. Command intents from OverlayUtils arrive in onStartCommand: a start command
 * replaces any current overlay with a LivePublisherWindow or HlsPlayerWindow sized from the screen
 * and the video, and a stop command or a screen-off broadcast removes it and stops the service.
 * The playerView field is the shared state, and every add and remove goes through helpers that
 * also move the AppSessionTracker counter. The service is itself the touch and click listener,
 * dragging the window and opening PlayerActivity on a tap.
 */
package ru.ok.streamer.window;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ru.ok.api.video.model.Stream;
import ru.ok.video.source.VideoSource;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.appsession.AppSessionTracker;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.window.overlay.BasePlayerView;
import ru.ok.streamer.window.overlay.MiniPlayerView;
import ru.ok.streamer.window.overlay.hls.HlsPlayerWindow;
import ru.ok.streamer.window.overlay.live.LivePublisherWindow;

public class PlayerShowingService extends Service implements View.OnTouchListener, View.OnClickListener {

    /**
     * Obtained in onCreate and used to add, move and remove the overlay.
     */
    private WindowManager windowManager;

    /**
     * The only overlay window, null when none is shown; replaced on each start command.
     */
    private BasePlayerView playerView;

    /**
     * Set once a move passes the 10-pixel slop, so the later ACTION_UP is consumed and no click
     * fires.
     */
    private boolean dragging;
    /**
     * Screen position of the window's top-left corner at ACTION_DOWN, the origin for the slop
     * test.
     */
    private int downX;
    private int downY;
    /**
     * Offsets from the finger to the window corner at ACTION_DOWN, added to each raw position so
     * the window keeps the same grip point while dragged.
     */
    private float touchOffsetY;
    private float touchOffsetX;

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A ringing phone or an active call mutes the player; the states are read from the
            // PHONE_STATE broadcast extra.
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING) ||
                    intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                PlayerShowingService.this.onCallStarted();
            } else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // Only IDLE unmutes.
                PlayerShowingService.this.onCallEnded();
            }
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both screen on and off are registered, but only screen off acts: it removes the
            // overlay and stops the service.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                DebugLog.debug("android.intent.action.SCREEN_OFF");
                PlayerShowingService.this.onScreenOff();
            }
        }
    };

    private void onCallStarted() {
        DebugLog.debug("call start");
        // Muting applies only when the overlay is a MiniPlayerView; any other overlay type is left
        // as is.
        if (playerView != null && playerView instanceof MiniPlayerView) {
            ((MiniPlayerView) playerView).setMute(true);
        }
    }

    private void onCallEnded() {
        DebugLog.debug("call stop");
        if (playerView != null && playerView instanceof MiniPlayerView) {
            ((MiniPlayerView) playerView).setMute(false);
        }
    }

    private void onScreenOff() {
        stopPlayback();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so the service is in the foreground before any other work; on Android O and
        // later a service started through startForegroundService must call startForeground soon
        // after starting.
        startForegroundNotification();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        registerReceivers();
    }

    private void startForegroundNotification(){
        // Below Android O no notification is posted and the service runs as a plain started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_mini_player";
            String channelName = "Channel";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification = new NotificationCompat.Builder(this,  NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.mini_player_mode))
                    .setSmallIcon(R.drawable.ic_notification_small_icon)
                    .setOngoing(false)
                    .setColor(getResources().getColor(R.color.orange))
                    .setSound(null)
                    .build();

            // The notification id must be non-zero for startForeground.
            startForeground(1, notification);
        }
    }

    private void registerReceivers() {
        IntentFilter phoneFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        phoneFilter.setPriority(999);
        registerReceiver(phoneStateReceiver, phoneFilter);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a still-shown overlay so the window and the session counter are released, then
        // unregisters the two receivers added in onCreate.
        if (playerView != null) {
            removeOverlayView(playerView);
            playerView = null;
        }
        unregisterReceiver(phoneStateReceiver);
        unregisterReceiver(screenReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; there is then
        // nothing to show, so the service stops.
        if (intent != null) {
            // A missing command reads as -1 and, like any unknown value, matches no case and is
            // ignored.
            int command = intent.getIntExtra(PlayerServiceLauncher.EXTRA_COMMAND, -1);
            switch (command) {
                case PlayerServiceLauncher.COMMAND_START_PLAYER:
                    handleStartIntent(intent);
                    break;
                case PlayerServiceLauncher.COMMAND_STOP_PLAYER:
                    stopPlayback();
                    break;
            }

        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    private void handleStartIntent(Intent intent) {
        // Only one overlay exists at a time: any current one is removed before the new one is
        // built.
        if (playerView != null) {
            removeOverlayView(playerView);
            playerView = null;
        }
        Stream video = intent.getParcelableExtra(PlayerServiceLauncher.EXTRA_VIDEO);
        // The position defaults to 0 when the extra is missing.
        long position = intent.getLongExtra(PlayerServiceLauncher.EXTRA_POSITION, 0);
        showVideo(video, position);
    }

    private void showVideo(Stream video, long startLocation) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int rotation = display.getRotation();

        // baseSize is a third of widthPixels at rotation 0 or 180 and of heightPixels at 90 or
        // 270; on a 1080x1920 screen at rotation 0 it is 360.
        int baseSize = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
                ? metrics.widthPixels : metrics.heightPixels) / 3;
        int videoViewWidth;
        int videoViewHeight;
        // The shorter window side equals baseSize and the longer follows the video aspect ratio:
        // with baseSize 360 a 1280x720 video gives 640x360 and a 720x1280 one gives 360x640. When
        // either dimension is 0 the fixed multiplier is used, giving 614x360.
        if (video.height != 0 && video.width != 0) {
            if (video.width <= video.height) {
                videoViewHeight = (int) (baseSize * ((double) video.height / video.width));
                videoViewWidth = baseSize;
            } else {
                videoViewWidth = (int) (baseSize * ((double) video.width / video.height));
                videoViewHeight = baseSize;
            }
        } else {
            // default aspect ratio when the video size is unknown
            videoViewWidth = (int) (baseSize * 1.7066666666666668);
            videoViewHeight = baseSize;
        }
        // Places the window 50 pixels in from the right and bottom edges; on a 1080x1920 screen a
        // 640x360 window gets its corner at (390, 1510).
        int windowX = metrics.widthPixels - videoViewWidth - 50;
        int windowY = metrics.heightPixels - videoViewHeight - 50;

        // TYPE_APPLICATION_OVERLAY is required for overlays on Android O and later; older versions
        // use TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_NOT_FOCUSABLE leaves key input and focus with the apps underneath, and
        // FLAG_LAYOUT_IN_SCREEN lays the window out against the whole screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(videoViewWidth,
                videoViewHeight,
                windowX,
                windowY,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y absolute offsets from the screen corner, matching the
        // coordinates onTouch writes back.
        params.gravity = Gravity.START | Gravity.TOP;

        // A video for which VideoUtils.hasOwnerAvatar is true gets a LivePublisherWindow with no
        // start position; any other gets an HlsPlayerWindow starting at startLocation.
        if (VideoUtils.hasOwnerAvatar(video)) {
            playerView = new LivePublisherWindow(getApplicationContext(), video, videoViewWidth, videoViewHeight);
        } else {
            playerView = new HlsPlayerWindow(getApplicationContext(), video, startLocation, videoViewWidth, videoViewHeight);
        }
        // The service handles touches for dragging and clicks for opening the full player.
        playerView.setOnTouchListener(this);
        playerView.setOnClickListener(this);
        addOverlayView(playerView, params);
    }

    private void addOverlayView(View view, WindowManager.LayoutParams params) {
        windowManager.addView(view, params);
        // Each added overlay increments the AppSessionTracker count and removeOverlayView
        // decrements it, so every add and remove must go through this pair to keep the count
        // balanced.
        AppSessionTracker.getInstance().increment();
    }

    private void removeOverlayView(View view) {
        windowManager.removeView(view);
        AppSessionTracker.getInstance().decrement();
    }

    /**
     * Shared by the stop command and screen-off: removes the overlay if any and stops the service,
     * whose onDestroy then finds playerView already null.
     */
    private void stopPlayback() {
        if (playerView != null) {
            removeOverlayView(playerView);
            playerView = null;
        }
        stopSelf();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_DOWN records the window corner and the finger-to-corner offset and returns false
        // so the view's own click handling still sees the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float rawX = event.getRawX(), rawY = event.getRawY();
            dragging = false;
            int[] array = new int[2];
            view.getLocationOnScreen(array);
            downX = array[0];
            downY = array[1];
            touchOffsetX = downX - rawX;
            touchOffsetY = downY - rawY;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float rawX = event.getRawX(), rawY = event.getRawY();
            WindowManager.LayoutParams windowLayoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            int x = (int) (rawX + touchOffsetX);
            int y = (int) (rawY + touchOffsetY);
            // Moves under 10 pixels on both axes are ignored until dragging starts: with the
            // corner at (390, 1510) and the finger at (400, 1520), a move to (405, 1525) gives
            // (395, 1515) and is ignored, while a move to (420, 1520) gives x 410 and moves the
            // window.
            if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10 && !dragging) {
                return false;
            }
            windowLayoutParams.x = x;
            windowLayoutParams.y = y;
            windowManager.updateViewLayout(view, windowLayoutParams);
            // Once set, later moves skip the slop test so small motions still follow the finger.
            dragging = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
            // Returning true after a drag consumes the up event, so no click fires at the end of a
            // drag.
            dragging = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only MiniPlayerView overlays open the full player, which gets the current position so
        // playback continues from there.
        if (view instanceof MiniPlayerView) {
            MiniPlayerView playerView = (MiniPlayerView) view;
            Stream video = playerView.getVideo();
            long currentPosition = playerView.getCurrentPosition();
            PlayerActivity.Builder builder = new PlayerActivity.Builder(video.id, VideoSource.miniPlayer.name());
            builder.setInputPosition(currentPosition)
                    .start(view.getContext());
        }
    }
}

package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ok.android.client.ApiClient;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import ru.ok.a.p.video.VideoGetRequest;
import ru.ok.api.Session;
import ru.ok.api.video.model.Stream;
import ru.ok.live.R;
import ru.ok.request.ParamsRequest;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.video.parser.VideoListParser;

/** The camera screen's app tests: a signed-in user with a back and a front camera opens it from the Go live tab. */
public final class CameraApp {
    private CameraApp() {
    }

    /** Signs in as anna on a device with a back and a front camera. */
    static MainApplication device() throws Exception {
        MainApplication app = Screens.signIn("anna", "anna-pass1");
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        return app;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The Go live tab: camera and microphone are asked for and granted, then the camera screen opens. */
    static CameraCaptureActivity open(MainApplication app) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_live).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf((Application) app).grantPermissions(asked);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        Intent next = shadowOf(main).getNextStartedActivity();
        CameraCaptureActivity camera = Robolectric.buildActivity(CameraCaptureActivity.class, next).setup().get();
        AppProcess.runApiService(camera); // the publish servers
        return camera;
    }

    static Fragment fragment(CameraCaptureActivity camera, String tag) {
        return camera.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Picks the channel on the profile chooser (0: oneself, 1: the group) and waits for the create form. */
    static Fragment choose(CameraCaptureActivity camera, int page) throws Exception {
        waitFor(() -> fragment(camera, "SelectProfileFragment") != null
                && fragment(camera, "SelectProfileFragment").getView().findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        View chooser = fragment(camera, "SelectProfileFragment").getView();
        ((androidx.viewpager.widget.ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(page, false);
        chooser.findViewById(R.id.button_select).performClick();
        waitFor(() -> camera.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CreateStreamFragment);
        return camera.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Types the title, goes live and waits until the stream is on air; the new video's id. */
    static String goLive(CameraCaptureActivity camera, Fragment form, String title) throws Exception {
        ((EditText) form.getView().findViewById(R.id.text_stream_name)).setText(title);
        form.getView().findViewById(R.id.button_create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppProcess.runApiService(camera); // video.createLiveVideo
        waitFor(() -> camera.findViewById(R.id.loading_spinner).getVisibility() == View.GONE
                && camera.findViewById(R.id.live_layout).getVisibility() == View.VISIBLE);
        return camera.playerData.getGift().videoId;
    }

    /** Opens the stream menu and picks the item of that title. */
    static void menu(CameraCaptureActivity camera, int title) throws Exception {
        camera.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = fragment(camera, "MenuSheet").getView().findViewById(R.id.recycler);
        View item = null;
        // the sheet shows its first rows; the others come into view as it scrolls
        for (int position = 0; item == null && position < items.getAdapter().getItemCount(); position++) {
            items.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < items.getChildCount(); i++) {
                if (((TextView) items.getChildAt(i).findViewById(R.id.text)).getText().toString().startsWith(camera.getString(title))) {
                    item = items.getChildAt(i);
                }
            }
        }
        assertNotNull(camera.getString(title), item);
        item.performClick();
        waitFor(() -> fragment(camera, "MenuSheet") == null);
    }

    public static Stream video(String id) throws Exception {
        return video(null, id);
    }

    /** The video as the given session (null: the app's) reads it; null when it can't see it. */
    static Stream video(Session session, String id) throws Exception {
        VideoGetRequest request = new VideoGetRequest(Collections.singletonList(id), VideoGetRequest.VideoField.values());
        List<Stream> videos = new VideoListParser(session == null ? ApiClient.getInstance().execute(request)
                : ApiClient.getInstance().execute(request, session)).parseVideos();
        return videos.isEmpty() ? null : videos.get(0);
    }

    /** A viewer on another device: opens the live video's chat as the given user and receives its frames. */
    static final class Viewer extends WebSocketListener {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        final JSONObject live;
        final WebSocket socket;

        Viewer(Session session, String vid) throws Exception {
            live = ApiClient.getInstance().execute(new ParamsRequest("video.get")
                    .addParam("vids", vid).addParam("fields", "video.live_stream"), session).getJsonObject()
                    .getJSONArray("videos").getJSONObject(0).getJSONObject("live_stream");
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://" + live.getString("chat_server")).build(), this);
            send(new JSONObject().put("type", "SYSTEM").put("systemType", "LOGIN").put("seq", 1)
                    .put("loginString", live.getString("login_string")));
        }

        void send(JSONObject frame) {
            socket.send(frame.toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                received.add(new JSONObject(text));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package ru.ok.streamer.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ok.streamer.ui.camera.CameraApp.waitFor;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.ui.profile.Screens;
import ru.ok.streamer.app.pms.PMS;

/** A viewer calls the streamer: the streamer answers from the calls panel and the call connects through the signalling stand-in. */
@RunWith(AppTestRunner.class)
public class StreamCallAppTest {

    @BeforeClass
    public static void callsOnAtTheServer() throws Exception {
        ApiStubTestBase.startApiStub();
        // the server's settings turn stream calls on; the app's start syncs them
        try (java.io.InputStream in = new java.net.URL("https://api.ok.ru/stub/settings?rtc.stream_call.enabled=true").openStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void callWithAViewer() throws Exception {
        MainApplication app = CameraApp.device();
        waitFor(() -> PMS.from(app).getBooleanValue("rtc.stream_call.enabled", false));
        CameraCaptureActivity camera = CameraApp.open(app);
        String vid = CameraApp.goLive(camera, CameraApp.choose(camera, 0), "Call me");

        CameraApp.Viewer boris = new CameraApp.Viewer(AccountUtils.createSessionApi(app, Screens.session("boris", "boris-pass2")), vid);
        boris.send(new JSONObject().put("type", "SYSTEM").put("systemType", "STREAM_CALL_KEY").put("seq", 2));
        waitFor(() -> reply(boris, 2) != null);
        JSONObject key = reply(boris, 2);
        // the streamer's ringing button, then the calls panel: Boris calls, and is answered
        View ringing = camera.findViewById(R.id.ringing);
        waitFor(() -> ringing.getVisibility() == View.VISIBLE);
        ringing.performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        RecyclerView calls = panel.findViewById(R.id.list);
        waitFor(() -> calls.getChildCount() == 1);
        assertEquals("Boris Ivanov", ((TextView) calls.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // calling for the few seconds since the call began
        assertTrue(((TextView) calls.getChildAt(0).findViewById(R.id.status)).getText().toString().matches("Calling, 0:0\\d"));
        calls.getChildAt(0).findViewById(R.id.accept_button).performClick();

        // the caller's side of the call through the signalling stand-in: an offer with its video; the streamer answers
        Signal caller = new Signal(key.getString("url"));
        caller.send(new JSONObject().put("type", "CALL_INVITE").put("roomId", key.getString("callKey")));
        String video = "call+" + key.getString("callId") + "+video";
        caller.send(new JSONObject().put("type", "offer").put("sdp",
                "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 0\r\na=msid:local " + video + "\r\n"));
        waitFor(() -> caller.received("answer") != null);
        ViewGroup tiles = camera.findViewById(R.id.rtc_call_root);
        waitFor(() -> tiles.getChildCount() == 1);
        // accepted: shown in full
        assertEquals(1f, tiles.getChildAt(0).getAlpha(), 0f);

        // Boris hangs up: the tile goes, and the streamer's side leaves the signalling room
        boris.send(new JSONObject().put("type", "SYSTEM").put("systemType", "STREAM_CALL_HANGUP").put("seq", 3).put("callId", key.getString("callId")));
        waitFor(() -> tiles.getChildCount() == 0 && caller.received("hangup") != null);
    }

    /** One side of a call on the signalling socket. */
    private static final class Signal extends WebSocketListener {
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        final WebSocket socket;

        Signal(String url) {
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
        }

        void send(JSONObject message) {
            socket.send(message.toString());
        }

        JSONObject received(String type) {
            return messages.stream().filter(m -> type.equals(m.optString("type"))).findFirst().orElse(null);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                messages.add(new JSONObject(text));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static JSONObject reply(CameraApp.Viewer viewer, int seq) {
        for (JSONObject m : viewer.received) {
            if (m.optInt("seq", -1) == seq) {
                return m;
            }
        }
        return null;
    }
}

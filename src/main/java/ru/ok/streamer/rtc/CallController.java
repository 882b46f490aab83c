/*
 * Runs the calls shown during a live stream on Android: the viewer's own outgoing call, playback
 * of calls that others accepted, and a group mode where one shared peer session carries every
 * call's video. Server messages on the PlayerDataManager channel drive it: the accepted,
 * incoming-count and ended handlers create, update or remove CallTile entries in callsById, which
 * are shown as views in the container, while replies to STREAM_CALL_KEY, STREAM_CALL_PLAY,
 * STREAM_CALL_ANSWER and STREAM_CALL_LIST start connections. Every change to peers or call state
 * ends in updateAudioRouting, which sets the audio mode, the WebRTC stream type and the
 * speakerphone, and schedules a delayed volume carry-over. The call map is reached through
 * getCalls, which checks for the main thread, and release hangs up all calls and unregisters the
 * handlers and the headset receiver.
 */
package ru.ok.streamer.rtc;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.audio.WebRtcAudioTrack;

import app.log.GlobalLog;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.streamer.chat.MessageHandler;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.ParamsMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.message.WebRtcCall;
import ru.ok.streamer.rtc.signaling.ConnectRequest;
import ru.ok.streamer.rtc.ui.CallDialog;

public class CallController {

    public static final GlobalLog.TaggedLogger LOG = new GlobalLog.TaggedLogger("okrtc.RTCCall");
    private final Context context;
    private final OkHttpClient httpClient;
    private final PlayerDataManager messageChannel;
    private final List<PeerConnection.IceServer> iceServers;
    private final PeerConnectionHolder peerConnectionHolder;
    /**
     * Created by showCallPanel and dismissed in release; UiCallbacks flashes it when an accept is
     * refused.
     */
    private CallDialog callPanel;
    private final LinearLayout container;
    private final UserInfo caller;
    /**
     * When true, a single bound peer is enough for updateAudioRouting to treat audio as a call.
     */
    private final boolean groupMode;
    /**
     * Set by bindPeerSession; from then on hangUp sends the hangup message only for the own call,
     * release leaves peers open, and acceptedCallback may create tiles for calls it does not know.
     */
    private boolean groupCall;
    /**
     * In group mode this holds only the shared session, read through getPrimaryPeer; otherwise it
     * holds one session per played call, added in onPlayInfo.
     */
    private List<PeerSession> peers = new ArrayList<>();
    /**
     * Connection of the own outgoing call; while it is non-null, createCall does nothing.
     */
    private ConnectionController currentSession;
    /**
     * Tiles keyed by call id; the own call is keyed by the callId from the STREAM_CALL_KEY reply.
     */
    private Map<String, CallTile> callsById = new HashMap<>();
    private int incomingCount;
    /**
     * True from sending STREAM_CALL_KEY until its reply; it blocks repeat requests and makes
     * getCallState report CALLING.
     */
    private boolean requesting;
    /**
     * Key of the own call's tile in callsById, cleared when that call is hung up.
     */
    private String activeCallId;
    private final AudioManager audioManager;
    /**
     * Ids hung up on this side, so a later STREAM_CALL_ACCEPTED list does not bring their tiles
     * back.
     */
    private Set<String> hungUpIds = new HashSet<>();

    private CallListLoader callListLoader;
    private BroadcastReceiver headsetReceiver;

    /**
     * Set by release; the server handlers return at once after that.
     */
    private boolean released;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingVolumeTask;


    /**
     * Treats the calls list as the server's full current set. Known ids only get their state
     * updated; an unknown id gets a tile on the shared peer only in group mode and only if it was
     * not hung up here. Every tile missing from the list is then hung up, except a CALLING tile
     * with its own connection, which is the own outgoing call.
     */
    private MessageHandler acceptedCallback = new MessageHandler() {
        @Override
        public void handleMessage(JSONObject object) {
            if (released) {
                return;
            }

            Set<String> ids = new HashSet<>();
            List<WebRtcCall> acceptedCalls = new ArrayList<>();

            try {
                JSONArray calls = object.getJSONArray("calls");
                for (int i = 0; i < calls.length(); i++) {
                    WebRtcCall call = WebRtcCall.parse(calls.getJSONObject(i));
                    acceptedCalls.add(call);
                    ids.add(call.callId);
                }
            } catch (JSONException ex) {
                // A payload without a calls array, or with an entry that does not parse, is thrown
                // out of the handler as an unchecked exception.
                throw new RuntimeException(ex);
            }

            for (WebRtcCall call : acceptedCalls) {
                CallTile callTile = getCalls().get(call.callId);
                if (callTile == null) {
                    if (hungUpIds.contains(call.callId) || !groupCall) {
                        continue;
                    }
                    CallTile tile = new CallTile(call, context, peerConnectionHolder);
                    getCalls().put(call.callId, tile);

                    // groupCall is true here, so bindPeerSession has already put the shared
                    // session at index 0 of peers.
                    attachPeer(getPrimaryPeer(), tile);
                } else {
                    callTile.setState(call.state);
                    updateAudioRouting();
                }
            }
            // Iterates over a copy because hangUp removes entries from the map.
            for (Map.Entry<String, CallTile> entry : new HashSet<>(getCalls().entrySet())) {
                String k = entry.getKey();
                CallTile v = entry.getValue();
                if (v.call.state == WebRtcCall.CallState.CALLING && v.connection != null) {
                    continue;
                }
                if (!ids.contains(k)) {
                    hangUp(v);
                }
            }

            if (listener != null) {
                // countActiveCalls(false) counts every active tile, whatever its state.
                listener.onCallsUpdated(CallController.this, incomingCount, countActiveCalls(false));
            }
        }
    };

    private MessageHandler incomingCountCallback = new MessageHandler() {
        @Override
        public void handleMessage(JSONObject object) {
            if (released) {
                return;
            }

            try {
                incomingCount = object.getInt("count");
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }

            if (listener != null) {
                listener.onCallsUpdated(CallController.this, incomingCount, countActiveCalls(false));
            }
        }
    };

    /**
     * Hangs up the tile for the ended callId; an unknown id is ignored.
     */
    private MessageHandler endedCallback = new MessageHandler() {
        @Override
        public void handleMessage(JSONObject object) {
            if (released) {
                return;
            }

            String callId;
            try {
                callId = object.getString("callId");
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }

            CallTile tile = getCalls().get(callId);
            if (tile != null) {
                hangUp(tile);
            }
        }
    };
    public CallListener listener;

    /**
     * Registers the three server handlers and a headset-plug receiver that reruns audio routing;
     * release undoes both.
     */
    public CallController(Context context,
                          OkHttpClient client,
                          PlayerDataManager messageChannel,
                          List<PeerConnection.IceServer> iceServers,
                          PeerConnectionHolder peerConnectionHolder,
                          LinearLayout container,
                          UserInfo caller,
                          boolean groupMode) {
        this.context = context;
        this.httpClient = client;
        this.messageChannel = messageChannel;
        this.iceServers = iceServers;
        this.peerConnectionHolder = peerConnectionHolder;
        this.container = container;
        this.caller = caller;
        this.groupMode = groupMode;

        Context applicationContext = context.getApplicationContext();
        this.audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        this.callListLoader = new CallListLoader(messageChannel);

        messageChannel.registerHandler("STREAM_CALL_ACCEPTED", acceptedCallback);
        messageChannel.registerHandler("STREAM_CALL_INCOMING_COUNT", incomingCountCallback);
        messageChannel.registerHandler("STREAM_CALL_ENDED", endedCallback);

        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateAudioRouting();
            }
        };
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        LOG.debug("init");
    }

    /**
     * Every read of the call map goes through here, so each access is checked with
     * ThreadUtil.checkMainThread.
     */
    private Map<String, CallTile> getCalls() {
        ThreadUtil.checkMainThread();
        return callsById;

    }

    /**
     * The volume task is cancelled and released is set first, so neither a pending volume change
     * nor a late server message acts on torn-down state. hangUpAll then sends hangups and empties
     * the map and container, so the final updateAudioRouting sees no own call and returns audio to
     * normal mode, unless groupMode still has a peer.
     */
    public void release() {
        ThreadUtil.checkMainThread();

        cancelVolumeTask();
        released = true;

        hangUpAll();
        if (listener != null) {
            listener.onCallCountChanged(container.getChildCount());
        }
        if (currentSession != null) {
            currentSession.close();
            currentSession = null;
        }
        // In group mode the shared session came in through bindPeerSession, and it is not closed
        // here.
        if (!groupCall) {
            for (PeerSession session : peers) {
                session.close();
            }
            peers.clear();
        }
        if (callPanel != null) {
            callPanel.dismiss();
            callPanel = null;
        }
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        updateAudioRouting();
        messageChannel.unregisterHandler("STREAM_CALL_ACCEPTED", acceptedCallback);
        messageChannel.unregisterHandler("STREAM_CALL_INCOMING_COUNT", incomingCountCallback);
        messageChannel.unregisterHandler("STREAM_CALL_ENDED", endedCallback);

    }

    private void cancelVolumeTask() {
        if (pendingVolumeTask != null) {
            handler.removeCallbacks(pendingVolumeTask);
            pendingVolumeTask = null;
        }
    }

    /**
     * Throws if peers is empty; callers reach it only in group mode, after bindPeerSession has
     * filled the list.
     */
    private PeerSession getPrimaryPeer() {
        return peers.get(0);
    }


    /**
     * Records the id as hung up and drops the tile's peer from peers (tiles on the shared peer
     * have none). Outside group mode it closes that peer and always sends STREAM_CALL_HANGUP. For
     * the own call it also closes the connection and clears currentSession and activeCallId, so
     * createCall can run again. Views and renderer are removed only when the tile is still in the
     * map, so a second hangUp on the same tile changes no views.
     */
    private void hangUp(final CallTile tile) {
        hungUpIds.add(tile.call.callId);
        peers.remove(tile.peer);
        if (!groupCall) {
            PeerSession peer = tile.peer;
            tile.peer = null;
            if (peer != null) {
                peer.close();
            }

            ParamsMessage message = new ParamsMessage("SYSTEM").
                    putParam("systemType", "STREAM_CALL_HANGUP")
                    .putParam("callId", tile.call.callId);
            messageChannel.sendMessage(message, null);
        }
        if (tile.connection != null) {
            tile.connection.close();
            tile.connection = null;
            currentSession = null;
            activeCallId = null;

            ParamsMessage message = new ParamsMessage("SYSTEM").
                    putParam("systemType", "STREAM_CALL_HANGUP")
                    .putParam("callId", tile.call.callId);
            // Outside group mode the hangup already went out above; this keeps it from being sent
            // twice.
            if (groupCall) {
                messageChannel.sendMessage(message, null);
            }
        }
        tile.release();
        CallTile removed = getCalls().remove(tile.call.callId);
        if (removed != null) {
            removed.renderer.release();
            container.removeView(removed.view);
            if (listener != null) {
                listener.onCallCountChanged(container.getChildCount());

            }
        }

        updateAudioRouting();
    }

    /**
     * Audio counts as a call when group mode has a peer or the own call is ACCEPTED. For example,
     * the own call becomes ACCEPTED while the mode is NORMAL: callHandled is true and commModeNow
     * false, so a volume carry-over from STREAM_MUSIC to STREAM_VOICE_CALL is scheduled, playout
     * moves to the voice stream, the mode becomes IN_COMMUNICATION and the speaker turns on unless
     * a headset is found. Repeat calls with no change schedule nothing.
     */
    private void updateAudioRouting() {
        boolean callHandled = (groupMode && !peers.isEmpty()) || getCallState() == WebRtcCall.CallState.ACCEPTED;
        boolean commModeNow = audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        int newStream = callHandled ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        int oldStream = commModeNow ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;

        if /* starting or stopping */ (callHandled != commModeNow) {
            scheduleVolumeRestore(newStream, oldStream);
        }

        WebRtcAudioTrack.setAudioStreamType(newStream);
        audioManager.setMode(callHandled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        boolean switchToSpeaker = callHandled && !isHeadsetConnected();
        audioManager.setSpeakerphoneOn(switchToSpeaker);
    }

    /**
     * The old stream's level is read now, before setMode changes routing, and applied after 500
     * ms. Cancelling any earlier task means only the latest transition is applied.
     */
    private void scheduleVolumeRestore(int newStream, int oldStream) {
        final int volume = audioManager.getStreamVolume(oldStream);
        final int maxVolume = audioManager.getStreamMaxVolume(oldStream);
        cancelVolumeTask();

        pendingVolumeTask = () -> scaleVolume(maxVolume, volume, newStream);

        handler.postDelayed(pendingVolumeTask, 500);
    }

    /**
     * Keeps the same fraction of the maximum on the new stream, truncated. For example, music at
     * 10 of 15 gives a ratio of 0.667; a voice stream with a maximum of 5 gets (int) 3.33 = 3. A
     * zero maximum is skipped to avoid dividing by zero, and failures are only logged.
     */
    private void scaleVolume(int fromMaxVolume, int fromVolume, int toStream) {
        try {
            if (fromMaxVolume == 0 || isVolumeFixed()) {
                return;
            }
            float ratio = (float)fromVolume / fromMaxVolume;
            int newVolume = (int)(audioManager.getStreamMaxVolume(toStream) * ratio);
            audioManager.setStreamVolume(toStream, newVolume, 0);
        } catch (Exception e) {
            LOG.logException("failed to scale volume", e);
        }
    }

    /**
     * Before Lollipop the volume is treated as adjustable.
     */
    private boolean isVolumeFixed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return audioManager.isVolumeFixed();
        }
        return false;
    }

    /**
     * From Marshmallow on it scans all devices for wired headphones or headset, Bluetooth A2DP or
     * SCO, or a USB headset; older versions fall back to the wired and A2DP checks. Any match
     * keeps the speakerphone off.
     */
    private boolean isHeadsetConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
                int t = device.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        } else {
            //noinspection deprecation
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        }
    }

    /**
     * The own tile starts hidden, without video, non-interactive and with a mirrored renderer. An
     * ENDED or FAILED connection hangs it up. The tile is put into the map only after the
     * connection starts, so until then getCallState finds no tile and returns null.
     */
    void startCall(String path, ConnectRequest request) {
        if (caller == null) {
            throw new AssertionError();
        }
        WebRtcCall ownCall = new WebRtcCall(path, caller, WebRtcCall.CallState.CALLING, System.currentTimeMillis());
        CallTile tile = new CallTile(ownCall, context, peerConnectionHolder);
        tile.view.setVisibility(View.GONE);
        tile.setVideoEnabled(false);
        tile.interactive = false;
        tile.renderer.setMirror(true);

        PeerStates.RtcStateListener localListener = new PeerStates.RtcStateListener() {
            @Override
            public void stateChanged(PeerStates.RtcState state) {
                if (state == PeerStates.RtcState.ENDED || state == PeerStates.RtcState.FAILED) {
                    hangUp(tile);
                }
                updateAudioRouting();
            }
        };
        currentSession = new ConnectionController(request, tile, httpClient, peerConnectionHolder,
                (Application) context.getApplicationContext(), iceServers, localListener);
        activeCallId = path;
        container.addView(tile.view);
        if (listener != null) {
            listener.onCallCountChanged(container.getChildCount());

        }
        tile.connection = currentSession;
        updateAudioRouting();
        currentSession.start(true);
        getCalls().put(path, tile);
    }

    /**
     * Sends one batch of hangups, only for tiles with a peer or connection, then clears the map
     * and views. It closes no peer or connection and records no hung-up ids; callers close
     * currentSession themselves.
     */
    private void hangUpAll() {
        List<Message2> hangup = new ArrayList<>();
        for (CallTile tile : getCalls().values()) {
            tile.renderer.release();
            if (tile.peer != null || tile.connection != null) {
                ParamsMessage message = new ParamsMessage("SYSTEM").
                        putParam("systemType", "STREAM_CALL_HANGUP")
                        .putParam("callId", tile.call.callId);
                hangup.add(message);
            }
        }
        messageChannel.sendMessages(hangup, null);
        getCalls().clear();
        container.removeAllViews();
        if (listener != null) {
            listener.onCallCountChanged(0);
        }
    }

    /**
     * Does nothing while an own call exists or a request is pending. The reply's url, callKey and
     * callId become a CALL_INVITE request for startCall; an error.not_permit reply only clears
     * requesting, and a reply missing a field is thrown as an unchecked exception.
     */
    public void createCall() {
        if (caller == null) {
            throw new AssertionError();
        }
        if (currentSession != null) {
            return;
        }
        if (requesting) {
            return;
        }

        LOG.debug("request call");

        requesting = true;
        ParamsMessage message = new ParamsMessage("SYSTEM").
                putParam("systemType", "STREAM_CALL_KEY");
        messageChannel.sendMessage(message, new MessageHandler() {
            @Override
            public void handleMessage(JSONObject object) {
                requesting = false;
                if ("error.not_permit".equals(object.optString("error"))) {
                    return;
                }
                String url;
                String callKey;
                String path;
                try {
                    url = object.getString("url");
                    callKey = object.getString("callKey");
                    path = object.getString("callId");
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
                ConnectRequest request = new ConnectRequest(callKey, Uri.parse(url), ConnectRequest.RequestType.CALL_INVITE);
                startCall(path, request);
            }
        });
    }

    public void showCallPanel(boolean live) {
        if (caller == null) {
            throw new AssertionError();
        }
        callPanel = new CallDialog(context, this, messageChannel, new UiCallbacks(),
                live, caller, callListLoader);
    }

    /**
     * Enters group mode: the given peer replaces peers as the only session, and STREAM_CALL_LIST
     * is requested. The reply's ACCEPTED calls that have no tile yet are attached to that peer.
     * When the shared session fails or ends, every tile goes with it.
     */
    public void bindPeerSession(final PeerSession peer) {
        peer.addStateListener(new PeerStates.RtcStateListener() {
            @Override
            public void stateChanged(PeerStates.RtcState state) {
                if (state == PeerStates.RtcState.FAILED || state == PeerStates.RtcState.ENDED) {
                    hangUpAll();
                    // The own call's tile went with the others: its session ends too, so a new
                    // call can start.
                    if (currentSession != null) {
                        currentSession.close();
                        currentSession = null;
                    }
                    activeCallId = null;
                }
            }
        });
        peers = new ArrayList<>(Collections.singletonList(peer));
        // Routing depends on groupMode, not groupCall, so running it before groupCall is set gives
        // the same result.
        updateAudioRouting();
        groupCall = true;

        ParamsMessage message = new ParamsMessage("SYSTEM").
                putParam("systemType", "STREAM_CALL_LIST");

        MessageHandler listHandler = new MessageHandler() {
            @Override
            public void handleMessage(JSONObject object) {
                if (released) {
                    return;
                }

                List<WebRtcCall> acceptedCalls = new ArrayList<>();
                try {
                    JSONArray calls = object.getJSONArray("acceptedCalls");
                    for (int i = 0; i < calls.length(); i++) {
                        WebRtcCall call = WebRtcCall.parse(calls.getJSONObject(i));
                        acceptedCalls.add(call);
                    }
                } catch (JSONException ex) {
                    // The payload is put into the exception message.
                    throw new RuntimeException(object.toString(), ex);
                }
                for (WebRtcCall call : acceptedCalls) {
                    if (call.state == WebRtcCall.CallState.ACCEPTED) {
                        CallTile callTile = getCalls().get(call.callId);
                        if (callTile == null) {
                            CallTile tile = new CallTile(call, context, peerConnectionHolder);
                            getCalls().put(call.callId, tile);
                            attachPeer(getPrimaryPeer(), tile);
                        }
                    }
                }
            }
        };
        messageChannel.sendMessage(message, listHandler);
    }

    /**
     * Reports CALLING while STREAM_CALL_KEY is pending, otherwise the own tile's state, or null
     * when there is no own call or its tile is not in the map yet.
     */
    public WebRtcCall.CallState getCallState() {
        if (requesting) {
            return WebRtcCall.CallState.CALLING; // to show it is starting
        }
        if (activeCallId == null) {
            return null;
        }
        CallTile tile = getCalls().get(activeCallId);
        if (tile == null) {
            return null;
        }
        return tile.state;
    }

    /**
     * The tile goes into the map before the STREAM_CALL_PLAY reply, so acceptedCallback and
     * endedCallback already know the call while playback is being set up.
     */
    private void startPlayback(final WebRtcCall call) {
        final CallTile tile = new CallTile(call, context, peerConnectionHolder);
        getCalls().put(call.callId, tile);
        ParamsMessage message = new ParamsMessage("SYSTEM").
                putParam("systemType", "STREAM_CALL_PLAY")
                .putParam("callId", call.callId);
        MessageHandler localHandler = new MessageHandler() {
            @Override
            public void handleMessage(JSONObject object) {
                onPlayInfo(object, call, tile);
            }
        };
        messageChannel.sendMessage(message, localHandler);
    }

    /**
     * Builds a CALL_JOIN request and a PeerSession for this call alone, stored on the tile and in
     * peers so hangUp can close it outside group mode. A failed or ended session hangs the tile
     * up.
     */
    private void onPlayInfo(JSONObject object, WebRtcCall call, final CallTile tile) {
        String url;
        String callKey;
        try {
            url = object.getString("url");
            callKey = object.getString("callKey");
        } catch (JSONException ex) {
            throw new RuntimeException(object.toString(), ex);
        }
        PeerStates.RtcStateListener localListener = new PeerStates.RtcStateListener() {
            @Override
            public void stateChanged(PeerStates.RtcState state) {
                if (state == PeerStates.RtcState.FAILED || state == PeerStates.RtcState.ENDED) {
                    hangUp(tile);
                }
                updateAudioRouting();
            }
        };
        ConnectRequest request = new ConnectRequest(callKey, Uri.parse(url), ConnectRequest.RequestType.CALL_JOIN);
        Application application = (Application) context.getApplicationContext();
        PeerSession peer = new PeerSession(application, request, httpClient,
                iceServers, null, peerConnectionHolder, true);

        tile.peer = peer;
        peer.addStateListener(localListener);

        peers.add(peer);
        updateAudioRouting();

        attachPeer(peer, tile);
    }

    /**
     * Inserts the view at index 0, so played calls come before the own call, which startCall
     * appends. For a callId of 42 the video track id is call+42+video.
     */
    private void attachPeer(PeerSession session, CallTile tile) {
        container.addView(tile.view, 0);
        if (listener != null) {
            listener.onCallCountChanged(container.getChildCount());

        }
        session.attachVideo("call+" + tile.call.callId + "+video", tile);
        updateAudioRouting();
    }

    /**
     * Accepting is refused while two accepted active calls exist: the panel flashes and false is
     * returned. Otherwise STREAM_CALL_ANSWER is sent and playback starts only when the reply says
     * success. A decline of fake_call_id, the id getOwnCall hands out, maps to the own tile
     * through activeCallId; another id hangs up its tile, or, with no tile, only tells the server.
     */
    private class UiCallbacks implements CallDialog.CallActions {

        @Override
        public boolean onCallAction(final WebRtcCall call, boolean accept) {
            if (accept) {
                int activeCalls = countActiveCalls(true);
                if (activeCalls >= 2) {
                    callPanel.flashHighlight();
                    return false;
                }
                ParamsMessage message = new ParamsMessage("SYSTEM")
                        .putParam("systemType", "STREAM_CALL_ANSWER")
                        .putParam("callId", call.callId);
                MessageHandler localHandler = new MessageHandler() {
                    @Override
                    public void handleMessage(JSONObject object) {
                        boolean success;
                        try {
                            success = object.getBoolean("success");
                        } catch (JSONException ex) {
                            throw new RuntimeException(ex);
                        }
                        if (success) {
                            startPlayback(call);
                        }
                    }
                };
                messageChannel.sendMessage(message, localHandler);
                return true;
            } else {
                boolean own = "fake_call_id".equals(call.callId);
                CallTile tile = null;
                if (own) {
                    if (activeCallId != null) {
                        tile = getCalls().get(activeCallId);
                    }
                } else {
                    tile = getCalls().get(call.callId);
                }
                if (tile != null) {
                    hangUp(tile);
                } else if (!own){
                    ParamsMessage message = new ParamsMessage("SYSTEM")
                            .putParam("systemType", "STREAM_CALL_HANGUP")
                            .putParam("callId", call.callId);
                    messageChannel.sendMessage(message, null);
                }
                return true;
            }
        }

        @Override
        public WebRtcCall getOwnCall() {
            // Returns a placeholder call and starts createCall as a side effect; the real id comes
            // later in the STREAM_CALL_KEY reply.
            WebRtcCall own = new WebRtcCall("fake_call_id", caller, WebRtcCall.CallState.CALLING, System.currentTimeMillis());
            CallController.this.createCall();
            return own;
        }

        @Override
        public void hangUpOwnCall() {
            if (activeCallId != null) {
                CallTile tile = getCalls().get(activeCallId);
                if (tile != null) {
                    hangUp(tile);
                }
            }
        }

    }

    /**
     * Counts tiles whose isActive is true, and with accepted set also requires ACCEPTED. For tiles
     * A (active, ACCEPTED), B (active, CALLING) and C (inactive), true gives 1 and false gives 2.
     */
    public int countActiveCalls(boolean accepted) {
        int count = 0;
        for (CallTile tile : getCalls().values()) {
            if ((tile.isActive())) {
                if (accepted) {
                    if (tile.state == WebRtcCall.CallState.ACCEPTED) {
                        count++;
                    }
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Portrait stacks the call views vertically; landscape places them side by side.
     */
    public void setOrientation(boolean portrait) {
        container.setOrientation(portrait? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    public CallListLoader getCallListLoader() {
        return callListLoader;
    }

    /**
     * Both methods default to doing nothing. onCallCountChanged receives the number of views in
     * the container; onCallsUpdated receives the incoming count and the number of active calls.
     */
    public interface CallListener {
        default void onCallCountChanged(int count){};

        default void onCallsUpdated(CallController callController, int requestCount, int activeCallsCount){};
    }

}

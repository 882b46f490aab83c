/*
 * Downloads a recorded chat archive as a JSON array and turns it into a sorted message list. It
 * replays those messages through a MessageDispatcher as the player's position passes each
 * timestamp. loadComments() starts an asynchronous OkHttp request and parses the body in the
 * callback. deliverComments() posts the result to the handler, which drops it if stop() was called
 * or the URL changed meanwhile. The handler then checks the player at most 100 ms apart,
 * dispatching every message whose timestamp the position has reached. getMessages() supports
 * seeking, and karaoke song ids go to a load callback whose names applyKaraokeNames writes back.
 */
package ru.ok.streamer.chat;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.MediaController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.KaraokeMessage;
import ru.ok.streamer.chat.message.LikeMessage;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.MessageParser;
import ru.ok.streamer.chat.message.SystemMessage;

public final class CommentsLoader {

    private final OkHttpClient httpClient;
    /**
     * Null until the first delivery, then replaced as a whole by each deliverComments run.
     */
    private List<OrderedMessage> comments;
    /**
     * Index of the next message to replay; everything before it has been dispatched or skipped by
     * getMessages.
     */
    int currentIndex;
    private MediaController.MediaPlayerControl player;
    private KaraokeLoadCallback callback;
    String currentUrl;
    private boolean stopped;
    private final MessageDispatcher dispatcher;

    /**
     * getMessages starts from this value and it is not reassigned, so a seek that passes no
     * karaoke message dispatches the createStop() message.
     */
    private KaraokeMessage lastKaraoke = KaraokeMessage.createStop();

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Without a player the position counts as 0.
            long currentPosition = player == null ? 0 : player.getCurrentPosition();
            while (currentIndex < comments.size()) {
                OrderedMessage message = comments.get(currentIndex);
                if (message.timestamp > currentPosition) {
                    break;
                }
                dispatcher.dispatch(message.message);
                currentIndex++;
            }
            if (currentIndex < comments.size()) {
                // Waits until the next message is due but no longer than 100 ms: position 5000
                // with the next timestamp 5030 waits 30 ms, and with 9000 it waits 100 ms.
                sendEmptyMessageDelayed(0, Math.min(comments.get(currentIndex).timestamp - currentPosition, 100));
            }
        }
    };

    CommentsLoader(ChatListener listener, OkHttpClient httpClient) {
        this.dispatcher = new MessageDispatcher(listener);
        this.httpClient = httpClient;
    }

    public void setPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    public List<Message2> getMessages(int startPosition) {
        KaraokeMessage karaoke = lastKaraoke;
        if (comments == null || comments.isEmpty()) {
            return Collections.emptyList();
        }

        // Starts at the list size, so if every message is at or before startPosition the replay
        // resumes past the end and dispatches nothing more.
        currentIndex = comments.size();
        List<Message2> messages = new ArrayList<>(currentIndex);
        for (int i = 0; i < comments.size(); i++) {
            OrderedMessage orderedMessage = comments.get(i);
            if (orderedMessage.timestamp > startPosition) {
                currentIndex = i;
                break;
            }
            if (orderedMessage.message instanceof KaraokeMessage) {
                karaoke = (KaraokeMessage) orderedMessage.message;
            }
            // Likes and karaoke events stay out of the returned backlog; only the latest karaoke
            // event up to the position is dispatched, once, below.
            if (!(orderedMessage.message instanceof LikeMessage)
                    && !(orderedMessage.message instanceof KaraokeMessage)) {
                messages.add(orderedMessage.message);
            }
        }
        // Restores the karaoke state at the start position
        dispatcher.dispatch(karaoke);
        // Drops any pending tick and restarts the replay 100 ms later from the new index.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 100);

        return messages;
    }

    void loadComments(final String url) {
        // A request for the URL already loaded or loading does nothing, whatever the earlier
        // outcome was.
        if (TextUtils.equals(currentUrl, url)) return;

        stopped = false;

        currentUrl = url;
        // Discards pending ticks and queued deliveries for the previous URL; a delivery posted
        // later for that URL is rejected by the URL check in deliverComments.
        handler.removeCallbacksAndMessages(null);
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (ChatClient.debug) {
                    Log.e("streamer-chat", "err", e);
                }
                // Failures deliver an empty list, so the previous URL's comments are replaced
                // rather than kept.
                deliverComments(url, Collections.<OrderedMessage>emptyList());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body == null) {
                    deliverComments(url, Collections.<OrderedMessage>emptyList());
                    return;
                }
                String bodyString;
                try {
                    bodyString = body.string();
                } catch (IOException e) {
                    if (ChatClient.debug) {
                        Log.e("streamer-chat", "err", e);
                    }
                    deliverComments(url, Collections.<OrderedMessage>emptyList());
                    return;
                }
                parseComments(url, bodyString);
            }
        });
    }

    private void parseComments(String url, String bodyString) {
        try {
            JSONArray array = new JSONArray(bodyString);
            List<OrderedMessage> comments = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    if (ChatClient.debug) {
                        Log.e("streamer-chat", "Null array entry");
                    }
                    continue;
                }
                long time = obj.optLong("timestamp");
                // optLong gives 0 when the timestamp is missing or not numeric, so such entries
                // are skipped.
                if (time == 0) {
                    if (ChatClient.debug) {
                        Log.e("streamer-chat", String.format("Timestamp is absent: %s", obj));
                    }
                    continue;
                }
                Message2 message = MessageParser.parse(obj);
                if (message == null) {
                    continue;
                }

                boolean processed = false;
                if ("LIKE".equals(message.type)) {
                    long duration = obj.optLong("duration");
                    if (duration > 0) {
                        // A like with a duration is spread over that duration as several smaller likes
                        LikeMessage like = (LikeMessage) message;
                        int leftCount = like.count;
                        // One part per 50 ms of duration, at least one and never more than the
                        // like count, so each part holds at least one like: duration 1000 with 50
                        // likes gives 20 parts, while 5 likes give 5 parts.
                        int n = (int) Math.max(1, 2 * duration / 100);
                        n = Math.min(n, like.count);
                        int parts = n;
                        for (; n > 0; n--) {
                            // Parts are placed from the latest offset back to time itself.
                            // leftCount / n shares out the remainder so the counts sum to
                            // like.count: 50 likes over 20 parts give 2 first and leave 48 for 19,
                            // and the last part takes whatever is left. A count of 0 gives no
                            // parts and nothing is added.
                            long likeTime = time + (n - 1) * duration / parts;
                            int count = leftCount / n;
                            leftCount -= count;
                            like = new LikeMessage(0, count);
                            comments.add(new OrderedMessage(likeTime, like));
                        }
                        processed = true;
                    }
                }
                if (!processed) {
                    comments.add(new OrderedMessage(time, message));
                }
            }
            // Split likes are appended in reverse time order, and the replay scan stops at the
            // first future message, so the list is sorted before delivery.
            Collections.sort(comments);
            deliverComments(url, comments);
        } catch (Exception e) {
            if (ChatClient.debug) {
                Log.e("streamer-chat", "err", e);
            }
            deliverComments(url, Collections.<OrderedMessage>emptyList());
        }
    }

    void deliverComments(final String url, final List<OrderedMessage> comments) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A result arriving after stop() or after a newer loadComments() call is discarded
                // here.
                if (stopped) return;

                if (!TextUtils.equals(url, currentUrl)) {
                    if (ChatClient.debug) {
                        Log.e("streamer-chat", String.format("Comments url has changed from %s to %s", url, currentUrl));
                    }
                    return;
                }
                CommentsLoader.this.comments = comments;
                loadKaraokeSongs(CommentsLoader.this.comments);
                // Replay restarts from the first message; a later getMessages call can move the
                // index forward.
                currentIndex = 0;
                if (!comments.isEmpty()) {
                    handler.sendEmptyMessageDelayed(0, 100);
                }
            }
        });
    }

    private void loadKaraokeSongs(List<OrderedMessage> comments) {
        List<Long> songsIds = new ArrayList<>();
        for (int i = 0; i < comments.size(); i++) {
            if (isKaraokeSong(comments.get(i).message)) {
                songsIds.add(((KaraokeMessage)comments.get(i).message).songInfo.songId);
            }
        }
        // The callback is asked only when at least one song id was found and a callback has been
        // set.
        if (songsIds.size() > 0 && callback != null) {
            callback.load(songsIds);
        }
    }

    void applyKaraokeNames(LongSparseArray<String> names) {
        for (int i = 0; i < comments.size(); i++) {
            Message2 kr = comments.get(i).message;
            if (isKaraokeSong(kr)) {
                long id = ((KaraokeMessage)kr).songInfo.songId;
                ((KaraokeMessage)comments.get(i).message).songInfo.songName = names.get(id);
            }
        }
    }

    private boolean isKaraokeSong(Message2 m) {
        // A song is a SYSTEM message with system type KARAOKE_SONG whose karaoke type is not STOP;
        // the casts rely on such messages being KaraokeMessage instances.
        return m.type.equals("SYSTEM") &&
                ((SystemMessage)m).systemType.equals("KARAOKE_SONG") &&
                !((KaraokeMessage)m).karaokeType.equals("STOP");
    }

    public void stop() {
        stopped = true;
        // Clearing the URL lets the next loadComments() fetch even the same URL again.
        currentUrl = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void setCallback(KaraokeLoadCallback callback) {
        this.callback = callback;
    }

    public interface KaraokeLoadCallback {
        void load(List<Long> songIds);
    }
}

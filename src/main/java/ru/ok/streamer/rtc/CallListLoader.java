/*
 * Loads the whole list of stream calls over the chat connection and returns it as a single page.
 * load starts a request chain, and each response appends the accepted calls and then the incoming
 * calls to one shared list. Requests continue with the server's anchor while hasMore is set. When
 * the chain ends, duplicates are removed and the callback receives one PageResult with no keys for
 * further pages.
 */
package ru.ok.streamer.rtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.ParamsMessage;
import ru.ok.streamer.chat.message.WebRtcCall;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.LoadDirection;
import ru.ok.streamer.paging.PageResult;
import ru.ok.streamer.paging.PageSource;

public class CallListLoader implements PageSource<WebRtcCall> {
    private final PlayerDataManager chat;

    public CallListLoader(PlayerDataManager chat) {
        this.chat = chat;
    }

    @Override
    public void load(String key, LoadDirection direction, final LoadCallback<PageResult<WebRtcCall>> callback, int count) {
        // A new list for each load call collects every page of that request chain.
        List<WebRtcCall> list = new ArrayList<WebRtcCall>();
        requestCalls(null, callback, list);
    }

    // Requests one page of calls; further pages are requested with the returned anchor.
    private void requestCalls(Object anchor, LoadCallback<PageResult<WebRtcCall>> callback, List<WebRtcCall> list) {
        ParamsMessage message = new ParamsMessage("SYSTEM").putParam("systemType", "STREAM_CALL_LIST");
        if (anchor != null) {
            message.putParam("anchor", anchor);
        }
        chat.sendMessage(message, o -> handleResponse(list, callback, o));
    }

    private void handleResponse(List list, LoadCallback callback, JSONObject o) {
        final boolean hasMore;
        final Object anchor;
        try {
            // getBoolean throws JSONException when hasMore is missing. The exception is rethrown
            // unchecked inside the chat response handler, and the callback is never called.
            hasMore = o.getBoolean("hasMore");
            anchor = o.opt("anchor");
            parseCalls(list, o.optJSONArray("acceptedCalls"));
            parseCalls(list, o.optJSONArray("incomingCalls"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // A response that sets hasMore but gives no anchor ends the chain, because a new request
        // could not move past this page.
        if (hasMore && anchor != null) {
            requestCalls(anchor, callback, list);
        } else {
            // Skip calls whose id or user was already seen.
            Set<Object> seen = new HashSet<>();
            List<WebRtcCall> filtered = new ArrayList<>();
            //noinspection unchecked
            for (WebRtcCall c : (List<WebRtcCall>) list) {
                // Call ids and user ids share one set, so the first call for a user wins. For
                // calls A (user 1), B (user 1) and C (user 2), the result is A and C. Accepted
                // calls come before incoming ones on each page, so an accepted call takes
                // precedence.
                if (seen.contains(c.callId) || seen.contains(c.user.userId)) {
                    continue;
                }
                seen.add(c.callId);
                seen.add(c.user.userId);
                filtered.add(c);
            }
            // Null keys tell the pager there is no previous or next page.
            callback.onSuccess(new PageResult<WebRtcCall>(filtered, null, null));
        }
    }

    private void parseCalls(List<WebRtcCall> list, JSONArray array) throws JSONException {
        // optJSONArray returns null for an absent field, and in that case nothing is added.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(WebRtcCall.parse(array.getJSONObject(i)));
        }
    }
}

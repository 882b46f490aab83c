/*
 * Turns single chat frames into model objects and back again, each check running without a socket.
 * A dispatch check parses a frame and hands it to the dispatcher with a recording listener. A
 * donation check reads goal JSON with missing fields. A third builds an outgoing text's JSON.
 */
package ru.ok.streamer.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.chat.message.MessageParser;
import ru.ok.streamer.chat.message.OutgoingTextMessage;

/** What the chat reads and writes on its socket, where a frame the server may send broke it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMessagesTest {

    @Test
    public void streamRefreshReachesOnlyItsHandler() throws Exception {
        List<String> calls = new ArrayList<>();
        // The proxy records the name of every listener method called, so the assertion proves both
        // that handleStreamRefresh ran and that no other callback did.
        ChatListener listener = (ChatListener) Proxy.newProxyInstance(ChatListener.class.getClassLoader(), new Class<?>[]{ChatListener.class},
                (proxy, method, args) -> calls.add(method.getName()));
        new MessageDispatcher(listener).dispatch(MessageParser.parse(new JSONObject("{\"type\":\"STREAM_REFRESH\"}")));
        assertEquals(List.of("handleStreamRefresh"), calls);
    }

    @Test
    public void aGoalWithoutItsValuesReadsThemAsAbsent() throws Exception {
        // goalValue arrives as the string "500" and is read as the number 500, while the absent
        // current value reads as null rather than zero.
        DonateStatus noCurrent = DonateStatus.fromJson(new JSONObject("{\"donationTarget\":{\"goalValue\":\"500\",\"description\":\"Lens\"}}"));
        assertEquals(500, noCurrent.target.goalValue);
        assertNull(noCurrent.target.currentValue);
        // Without goalValue the whole target reads as null, even though a description is present.
        assertNull(DonateStatus.fromJson(new JSONObject("{\"donationTarget\":{\"description\":\"Lens\"}}")).target);
    }

    @Test
    public void anOutgoingTextKeepsItsTextOutOfItsUuid() throws Exception {
        JSONObject json = new OutgoingTextMessage("Hi", 7).toJson();
        assertEquals("Hi", json.getString("text"));
        // The uuid is checked only against the text, so this proves the two fields are filled
        // separately.
        assertNotEquals("Hi", json.getString("uuid"));
    }
}

/*
 * Callbacks a chat consumer implements, one per kind of chat event plus one for raw JSON.
 * ChatClient passes it to MessageDispatcher through ChatSession and gives that dispatcher each
 * received frame twice: first as raw JSON, then as the message built by MessageParser or
 * SystemMessage.parseSystem. The parameter types match the classes those parsers return.
 */
package ru.ok.streamer.chat;

import org.json.JSONObject;

import ru.ok.streamer.chat.message.AlikeMessage;
import ru.ok.streamer.chat.message.CallMessage;
import ru.ok.streamer.chat.message.ConnectMessage;
import ru.ok.streamer.chat.message.DeleteActivityMessage;
import ru.ok.streamer.chat.message.DeleteMessage;
import ru.ok.streamer.chat.message.KaraokeMessage;
import ru.ok.streamer.chat.message.LikeMessage;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.MessageBlockMessage;
import ru.ok.streamer.chat.message.NamesMessage;
import ru.ok.streamer.chat.message.OnlinesMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.message.ScreenMessage;
import ru.ok.streamer.chat.message.StreamContMessage;
import ru.ok.streamer.chat.message.StreamEndMessage;
import ru.ok.streamer.chat.message.StreamPauseMessage;
import ru.ok.streamer.chat.message.StreamRefreshMessage;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.TypingMessage;
import ru.ok.streamer.chat.message.UserBlockMessage;
import ru.ok.streamer.annotation.Annotation;
import ru.ok.streamer.annotation.PollQuestionStatsAnnotation;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;

interface ChatListener {
    void handleJson(JSONObject info);

    void handleAnnotation(Annotation annotation);

    void handlePollQuestionStats(PollQuestionStatsAnnotation annotation);

    /**
     * StreamEndMessage carries no fields; the call itself is the signal.
     */
    void handleStreamEnd(StreamEndMessage endMessage);

    /**
     * MessageParser builds StreamPauseMessage both for a top-level STREAM_PAUSE and, through
     * parseSystem, for a system one.
     */
    void handleStreamPause(StreamPauseMessage streamPauseMessage);

    void handleStreamRefresh(StreamRefreshMessage streamRefreshMessage);

    void handleText(TextMessage text);

    void handleTyping(TypingMessage typing);

    /**
     * Takes the top-level USER_BLOCK message; a system USER_BLOCK parses to UserBlockResult
     * instead.
     */
    void handleUserBlock(UserBlockMessage userBlock);

    void handleDonate(Donate donate);

    void handleDonateStatus(DonateStatus donateStatus);

    void handleCall(CallMessage call);

    void handleConnect(ConnectMessage connect);

    void handleDelete(DeleteMessage delete);

    void handleDeleteActivity(DeleteActivityMessage deleteMessage);

    void handleKaraokeSong(KaraokeMessage song);

    void handleLike(LikeMessage like);

    void handleLogin(LoginMessage login);

    void handleMsgBlock(MessageBlockMessage messageBlock);

    void handleNames(NamesMessage names);

    void handleOnlines(OnlinesMessage onlines);

    void handleOrientation(OrientationMessage orientation);

    void handleScreen(ScreenMessage screen);

    /**
     * AlikeMessage comes from both a top-level ALIKE frame and a system ALIVE frame.
     */
    void handleAlive(AlikeMessage alike);

    void handleStreamCont(StreamContMessage streamCont);
}

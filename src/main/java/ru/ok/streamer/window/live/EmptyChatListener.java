/*
 * Supplies a base chat listener whose every callback does nothing, so a subclass overrides only
 * the events it needs and ignores the rest. The class is abstract yet declares no abstract method,
 * so callers create anonymous subclasses, as LiveWindow does for onClosed and onStreamInfo.
 */
package ru.ok.streamer.window.live;

import java.util.List;

import lib.common.live.chat.client.ChatConnection;
import lib.common.live.chat.data.ChatEffect;
import lib.common.live.chat.data.ChatEvent;
import lib.common.live.chat.data.ChatInfo;
import lib.common.live.chat.data.ChatMessage;
import lib.common.live.chat.data.ChatStatus;
import lib.common.live.chat.data.StreamInfo;
import ru.ok.model.User;
import lib.common.live.chat.data.extra.ChatNotice;
import lib.common.live.chat.data.extra.ChatParticipant;
import lib.common.live.chat.data.reaction.ChatReaction;

/**
 * Empty implementation of {@link ChatConnection.ChatListener}
 * @see ChatConnection.ChatListener
 */

public abstract class EmptyChatListener implements ChatConnection.ChatListener {

    /**
     * Each body here is empty, so an override that calls super, as LiveWindow's do, gains nothing
     * from the call and may place it anywhere.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onCountersChanged(int likesCount, int commentsCount) {

    }

    @Override
    public void onUserMessage(String name, String message) {

    }

    @Override
    public void onMessagesReceived(List<ChatMessage> messages) {

    }

    @Override
    public void onMessageReceived(ChatMessage msg) {

    }

    @Override
    public void onChatInfo(ChatInfo chat) {

    }

    @Override
    public void onEvent(ChatEvent event) {

    }

    @Override
    public void onUserChanged(User user, boolean add) {

    }

    @Override
    public void onParticipantChanged(ChatParticipant chatParticipant, boolean current) {

    }

    @Override
    public void onNotice(ChatNotice chatNotice) {

    }

    @Override
    public void onReaction(ChatReaction reaction) {

    }

    @Override
    public void onEffect(ChatEffect chatEffect) {

    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {

    }

    @Override
    public void onStatusChanged(boolean closed, ChatStatus status) {

    }

    @Override
    public void onUserRemoved(User user, boolean closed) {

    }

    @Override
    public void onViewerCount(int count) {

    }

    @Override
    public void onCodeChanged(int code) {

    }

    @Override
    public void onTextChanged(String text) {

    }

    @Override
    public void onReconnecting() {

    }

    /**
     * The write permission passed in is dropped; a subclass that must react to it has to override
     * this.
     */
    @Override
    public void setCanWrite(ChatConnection.WritePermission out) {

    }

    @Override
    public void onPaused() {

    }

    /**
     * LiveWindow overrides this to post onReady when the stream closes.
     */
    @Override
    public void onClosed() {

    }

}

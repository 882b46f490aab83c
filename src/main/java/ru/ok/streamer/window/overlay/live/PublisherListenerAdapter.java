/*
 * Gives an empty body to each PlayerDataManager.PlayerCallback method, so a subclass overrides
 * only the events it handles. LivePublisherWindow, for example, overrides only orientation frames
 * and stream end.
 */
package ru.ok.streamer.window.overlay.live;

import java.util.List;

import ru.ok.streamer.chat.message.KaraokeMessage;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.messages.MessageType;
import ru.ok.streamer.chat.message.NamesMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.message.CallMessage;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.chat.PlayerDataManager;

/**
 * Declared abstract though it has no abstract methods, so it can be used only through a subclass,
 * such as an anonymous one.
 */
public abstract class PublisherListenerAdapter implements PlayerDataManager.PlayerCallback {
    @Override
    public void onLogin(boolean started, LoginMessage user) {
    }

    @Override
    public void onCounts(int width, int height) {
    }

    @Override
    public void onHistory(List<Message2> messages) {
    }

    @Override
    public void onDonate(Donate track, boolean favorite) {
    }

    @Override
    public void onDonateStatus(DonateStatus status) {
    }

    @Override
    public void onCall(CallMessage call) {
    }

    @Override
    public void onUserState(UserInfo userInfo, boolean isList) {
    }

    @Override
    public void onNames(NamesMessage namesMessage) {
    }

    /**
     * Does nothing here, so an override that calls super, as LivePublisherWindow's does, adds only
     * its own handling.
     */
    @Override
    public void onOrientation(OrientationMessage message) {
    }

    @Override
    public void onUserConnected(UserInfo user, boolean removed) {
    }

    @Override
    public void onMessage(Message2 message) {
    }

    @Override
    public void onKaraoke(KaraokeMessage message) {
    }

    @Override
    public void onMessageType(MessageType command) {
    }

    @Override
    public void onMessageDeleted(String status) {
    }

    @Override
    public void onDeleteActivity(String event, String reason) {
    }

    @Override
    public void onOrientationIgnored(int percent) {
    }

    @Override
    public void setCanWrite(PlayerDataManager.WriteAccess access) {
    }

    @Override
    public void onLike(int messages) {
    }

    /**
     * Empty by default; a subclass that needs to stop or finish playback when the stream ends must
     * override it.
     */
    @Override
    public void onStreamEnd() {
    }

    @Override
    public void onNoStream() {
    }

    @Override
    public void onStreamCont() {
    }

    @Override
    public void onStreamPause() {
    }

    @Override
    public void onScreen() {
    }

}

package ru.ok.streamer.window.overlay.live;

import ru.ok.api.video.model.Stream;
import ru.ok.streamer.model.Badge;
import ru.ok.streamer.model.Gift;

public final class PublishConfigFactory {

    /**
     * The chat Badge is built only when stream.liveInfo is present; otherwise Gift gets a null badge.
     * stream itself must not be null.
     */
    public static Gift createConfig(Stream stream) {
        Badge badge = stream.liveInfo != null ? new Badge(stream.liveInfo.chatServer, stream.liveInfo.loginString, stream.liveInfo.onlineViewers, stream.liveInfo.donationsSupported) : null;
        return new Gift(stream.id, stream.ownerId(), badge, stream.totalViews, stream.urlChatArchive);
    }
}

/*
 * Builds a chat configuration from a video's id, owner, chat server, chat token and, when present,
 * the audience details in its manifest.
 */
package ru.ok.streamer.window.live;

import lib.common.live.chat.config.ChatAudience;
import lib.common.live.chat.config.ChatConfig;
import lib.common.model.video.Movie2;
import lib.common.model.video.stream.MediaManifest;

/**
 * Util class to convert {@link Movie2} object to {@link ChatConfig}
 */

public final class PlayerConfigFactory {

    public static ChatConfig toPlayerConfig(Movie2 video) {
        // Stays null when the video has no manifest, so the config then carries no audience.
        ChatAudience audience = null;
        if (video.manifest != null) {
            MediaManifest manifest = video.manifest;
            audience = new ChatAudience(manifest.audienceId, manifest.audienceName, manifest.audienceType, manifest.audienceSize);
        }
        return new ChatConfig(video.id, video.ownerId, audience, video.chatServer, video.chatToken);
    }

}

/*
 * Video content types. VideoEvents writes the constant's name into the ct field of each event.
 */
package ru.ok.streamer.videostats;

public enum VideoFormat
{
	mp4, dash, hls, embed, audio_mp4, audio_mp3, audio_ogg, rtmp, rtc
}

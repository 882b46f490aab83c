/*
 * Keeps one CaptureSettings snapshot for audio capture and forwards it to an AudioCaptureNative
 * once one is attached. Each control method copies the current snapshot, changes one field and
 * calls pushSettings, so an object already handed to the native side is not changed afterwards.
 * Calls made before attachCapture only build up the snapshot, and attachCapture then pushes it in
 * one step.
 */
package ru.ok.media.audio;

import android.util.Log;

import ru.ok.media.MediaControl;

public class AudioCaptureController implements MediaControl
{
    private static final String logTag = "ru.ok.media.audio.c";

    private CaptureSettings settings;
    private AudioCaptureNative capture;

    @Override
    public void setSource( String url)
    {
        // The first copy starts from null, which gives the CaptureSettings defaults: paused, with
        // every gain at 1. A new source is loaded paused and stays so until play is called.
        settings = new CaptureSettings( settings);
        settings.setFilePath( url);
        settings.setFilePaused( true);

        pushSettings();
    }

    @Override
    public void play()
    {
        settings = new CaptureSettings( settings);
        settings.setFilePaused( false);

        pushSettings();
    }

    @Override
    public void pause()
    {
        settings = new CaptureSettings( settings);
        settings.setFilePaused( true);

        pushSettings();
    }

    @Override
    public void setTitle( String musicPath)
    {
        settings = new CaptureSettings( settings);
        settings.setMusicPath( musicPath);

        pushSettings();
    }

    @Override
    public long getPosition()
    {
        // -1 means no capture is attached; getVolume returns -1 in the same case.
        return this.capture != null ? this.capture.getPosition() : -1;
    }

    @Override
    public float getVolume()
    {
       return this.capture != null ? this.capture.getVolume() : -1;
    }

    @Override
    public void seekTo( int positionMs)
    {
        settings = new CaptureSettings( settings);
        settings.setFileShiftMs( positionMs);

        Log.i( logTag, "setFileShiftMS: shift=" + positionMs);

        pushSettings();
    }

    @Override
    public void setMusicHalfTones( int semitones)
    {
        settings = new CaptureSettings( settings);
        settings.setMusicHalfTones( semitones);

        Log.i( logTag, "setMusicHalfTone: " + semitones);

        pushSettings();
    }

    @Override
    public void setMicGain( float gain)
    {
        settings = new CaptureSettings( settings);
        settings.setMicGain( gain);

        pushSettings();
    }

    @Override
    public void setMuted( boolean muted)
    {
        settings = new CaptureSettings( settings);
        // The muted flag is stored as the loopback setting.
        settings.setLoopback( muted);

        pushSettings();
    }

    @Override
    public void setVolume( float volume)
    {
        settings = new CaptureSettings( settings);
        settings.setMusicGain( volume);

        pushSettings();
    }

    @Override
    public void setVoiceGain( float gain)
    {
        settings = new CaptureSettings( settings);
        settings.setVoiceGain( gain);

        pushSettings();
    }

    /**
     * Does nothing while no capture is attached; the snapshot is kept and sent later by
     * attachCapture.
     */
    private void pushSettings()
    {
        if( capture != null)
        {
            capture.applySettings(settings);
        }
    }

    public void attachCapture( AudioCaptureNative capture)
    {
        // Pushes at once so the new capture receives every change made so far; if no control
        // method has run yet, the settings passed are still null.
        this.capture = capture;
        pushSettings();
    }
}

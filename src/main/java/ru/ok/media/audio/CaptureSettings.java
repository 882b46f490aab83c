/*
 * Holds audio capture parameters: the file source, its paused state and seek shift, the music file
 * and its semitone shift, three gains, and mute and loopback flags. AudioCaptureController does
 * not change an instance after pushing it. Instead it builds each new state with the copy
 * constructor and then calls one setter.
 */
package ru.ok.media.audio;

public class CaptureSettings
{
    private String filePath;
    private boolean filePaused;
    /**
     * Seek target in milliseconds, as passed to AudioCaptureController.seekTo.
     */
    private int fileShiftMs;
    private String musicPath;
    /**
     * Semitone count, passed through from setMusicHalfTones.
     */
    private int musicHalfTones;
    /**
     * The three gains start at 1 on an instance built from null. The controller passes the
     * caller's values through with no range check.
     */
    private float micGain;
    private float musicGain;
    private float voiceGain;
    private boolean muted;
    private boolean loopback;

    /**
     * Builds the default state, the same as passing null to the copy constructor.
     */
    CaptureSettings()
    {
        this( null);
    }

    /**
     * Copies every field of other. With null it sets defaults instead: paused, with mic, music and
     * voice gain at 1, while both paths stay null, the shift and half tones stay 0, and both flags
     * stay false.
     */
    CaptureSettings( CaptureSettings other)
    {
        if( other != null)
        {
            filePath = other.getFilePath();
            filePaused = other.isFilePaused();
            musicPath = other.getMusicPath();
            fileShiftMs = other.getFileShiftMs();
            musicHalfTones = other.getMusicHalfTones();
            micGain = other.getMicGain();
            musicGain = other.getMusicGain();
            voiceGain = other.getVoiceGain();
            muted = other.getMuted();
            loopback = other.getLoopback();
        }
        else
        {
            filePaused = true;
            voiceGain = 1;
            musicGain = 1;
            micGain = 1;
        }
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath( String filePath)
    {
        this.filePath = filePath;
    }

    public boolean isFilePaused()
    {
        return filePaused;
    }

    public void setFilePaused( boolean filePaused)
    {
        this.filePaused = filePaused;
    }

    public String getMusicPath()
    {
        return musicPath;
    }

    public void setMusicPath( String musicPath)
    {
        this.musicPath = musicPath;
    }

    public int getFileShiftMs()
    {
        return fileShiftMs;
    }

    public void setFileShiftMs( int fileShiftMs)
    {
        this.fileShiftMs = fileShiftMs;
    }

    public int getMusicHalfTones()
    {
        return musicHalfTones;
    }

    public void setMusicHalfTones( int musicHalfTones)
    {
        this.musicHalfTones = musicHalfTones;
    }

    public float getMicGain()
    {
        return micGain;
    }

    public void setMicGain( float micGain)
    {
        this.micGain = micGain;
    }

    public float getMusicGain()
    {
        return musicGain;
    }

    public void setMusicGain( float musicGain)
    {
        this.musicGain = musicGain;
    }

    public float getVoiceGain()
    {
        return voiceGain;
    }

    public void setVoiceGain( float voiceGain)
    {
        this.voiceGain = voiceGain;
    }

    public boolean getMuted()
    {
        return muted;
    }

    public boolean getLoopback()
    {
        return loopback;
    }

    public void setLoopback( boolean loopback)
    {
        this.loopback = loopback;
    }
}

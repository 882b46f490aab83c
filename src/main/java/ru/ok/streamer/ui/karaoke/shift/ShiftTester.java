/*
 * Runs the shift measurement. On creation it allows starting only when no headset is attached,
 * tracks headset plugging, sets the music stream to half its maximum, and builds an
 * AudioMixerPoller from a configuration string. startTest refuses while a headset is connected;
 * otherwise it resets the volume, sets the poller to 4 and schedules completion four seconds
 * later. Completion reads the poller's volume as the shift, tells the view it has finished, and
 * stores any non-zero shift through ShiftPreferences. stopTest must run when the view goes away,
 * to unregister the receiver and drop any pending completion.
 */
package ru.ok.streamer.ui.karaoke.shift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import ru.ok.audio.util.AudioMixerPoller;
import ru.ok.audio.util.AudioUtils;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.karaoke.HeadsetUtils;

class ShiftTester implements ShiftTestController {
    private ShiftTestView view;
    private AudioMixerPoller audioProcessor;
    private int savedVolume;
    private Handler handler;

    private BroadcastReceiver headsetReceiver;

    ShiftTester(ShiftTestView v) {
        this.view = v;
        view.setStartEnabled(!HeadsetUtils.isHeadsetConnected(view.getContext()));
        registerHeadsetReceiver();
        setHalfVolume();
        restoreVolume();
        audioProcessor = new AudioMixerPoller(AudioUtils.parseAudioConfig(view.getContext(),
                PMS.getString("publisher.audio.system.config", "")));
        // The handler is bound to the looper of the constructing thread, so onTestComplete runs
        // there; stopTest clears anything still queued on it.
        handler = new Handler();
    }

    private void setHalfVolume() {
        AudioManager audioManager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);

        // This is integer division, so a maximum of 15 gives 7; restoreVolume reapplies this same
        // value later.
        savedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

    }

    private void restoreVolume() {
        AudioManager audioManager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);

        if (savedVolume <= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    private void registerHeadsetReceiver() {
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state of 0 (unplugged) enables starting; 1 (plugged) or a missing extra (-1)
                // disables it. Because this broadcast is sticky, the current state can arrive
                // right after registration.
                int state = intent.getIntExtra("state", -1);
                view.setStartEnabled(state == 0);
            }
        };
        view.getContext().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void stopTest() {
        view.getContext().unregisterReceiver(headsetReceiver);
        handler.removeCallbacksAndMessages(null);
        try {
            audioProcessor.getVolume();
        } finally {
            // The poller is stopped even if the read before it throws.
            audioProcessor.stop();
        }
    }

    @Override
    public void startTest() {
        if (HeadsetUtils.isHeadsetConnected(view.getContext())){
            view.showMessage("Пожалуйста, вытащите наушники");
            return;
        }
        int defaultShift = 4;
        view.showTestRunning();
        // Each run starts again from the half volume chosen at construction, undoing any
        // volume-key changes made since.
        restoreVolume();
        audioProcessor.setVolume(defaultShift);
        // The four-second delay gives the poller time to settle before its value is read back as
        // the shift.
        handler.postDelayed(this::onTestComplete, 4000L);
    }

    private void onTestComplete() {
        int shift = audioProcessor.getVolume();
        view.showTestFinished();
        saveShift(shift);
    }

    public void saveShift(int shift) {
        view.showTestFinished();
        // A shift of 0 is treated as no result and leaves the stored value, which defaults to 100,
        // untouched.
        if (shift != 0) {
            ShiftPreferences.saveShiftAndTestFlag(view.getContext(), shift);
            ShiftPreferences.saveShift(view.getContext(), shift);
        }
    }

}

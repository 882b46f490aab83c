/*
 * Owns a WebRTC PeerConnectionFactory and the single-thread executor on which the factory is
 * created, used and disposed. Main-thread callers queue work with post, and the first post also
 * queues the factory initialization ahead of its task. destroy queues disposal of the factory and
 * the shared globals, then shuts the executor down. getFactory works only on the executor thread,
 * which the init task marks through a thread-local.
 */
package ru.ok.streamer.rtc;

import android.app.Application;
import android.media.MediaRecorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import app.log.GlobalLog.TaggedLogger;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.streamer.app.pms.PMS;

public class PeerConnectionHolder {
    private static final TaggedLogger LOG = new TaggedLogger("okrtc.PCF");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Application application;
    private final CallFlags settings;
    /**
     * Set only on the executor thread by initTask, so every other thread reads null.
     */
    private final ThreadLocal<Thread> executorThread = new ThreadLocal<>();
    private PeerConnectionFactory factory;
    private boolean destroyed = false;
    public final RtcGlobals webrtcGlobals = RtcGlobals.create();
    /**
     * Created at the first destroy, so a repeated destroy can report the first destroy's stack as
     * its cause.
     */
    private AssertionError firstDestroy;
    private boolean started = false;

    private final Runnable initTask = new Runnable() {
        @Override
        public void run() {
            LOG.debug("initPCF");
            Thread.currentThread().setName("PCExecutor");
            executorThread.set(Thread.currentThread());
            // factory stays null when video is off, so tasks run on the executor must allow for a
            // null factory.
            factory = createFactory();
        }
    };

    public PeerConnectionHolder(Application application, CallFlags settings) {
        this.application = application;
        this.settings = settings;
    }

    private PeerConnectionFactory createFactory() {
        // With video off, no WebRTC initialization happens at all and getFactory returns null.
        if (!settings.videoOn) {
            return null;
        }
        PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions.builder(application)
                .setEnableInternalTracer(true)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(initOptions);
        Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        JavaAudioDeviceModule.Builder audioModuleBuilder = JavaAudioDeviceModule.builder(application);
        // The flag is read once, when the factory is created. Its default of false leaves
        // encryption enabled.
        if (PMS.from(application).getBooleanValue("webrtc.encryption.disabled", false)) {
            options.disableEncryption = true;
        }
        audioModuleBuilder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setUseHardwareNoiseSuppressor(true)
                .setUseHardwareAcousticEchoCanceler(true);
        AudioDeviceModule audio = audioModuleBuilder.createAudioDeviceModule();
        PeerConnectionFactory f = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(webrtcGlobals.getEglContext(), true, false))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(webrtcGlobals.getEglContext()))
                .setAudioDeviceModule(audio)
                .setOptions(options)
                .createPeerConnectionFactory();
        f.setVideoHwAccelerationOptions(webrtcGlobals.getEglContext(), webrtcGlobals.getEglContext());
        return f;
    }

    // Runs the task on the executor; the first call also queues the factory initialization.
    public void post(Runnable task) {
        ThreadUtil.checkMainThread();
        // initTask may be queued only by the started check below, which guarantees it runs exactly
        // once.
        if (task == initTask) {
            throw new AssertionError();
        }
        // After destroy, tasks are dropped without notice.
        if (destroyed) {
            return;
        }
        if (!started) {
            started = true;
            // The executor has one thread and runs tasks in submission order, so initTask always
            // finishes before the first task.
            executor.submit(initTask);
        }
        executor.submit(task);
    }

    public void destroy() {
        LOG.info("pcf destroying");
        // The disposal is posted before destroyed is set, because post drops tasks once destroyed
        // is true. If nothing was ever posted, no disposal task is queued. On a second destroy,
        // post returns at once and the throw below follows.
        if (started) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (factory != null) {
                        factory.dispose();
                    }
                    webrtcGlobals.release();
                }
            });
        }
        ThreadUtil.checkMainThread();
        if (destroyed) {
            AssertionError ae = new AssertionError(firstDestroy);
            LOG.logException("err", ae);
            throw ae;
        }
        destroyed = true;
        firstDestroy = new AssertionError();
        // shutdown lets the queued tasks, including the disposal, run to completion but accepts no
        // new tasks.
        executor.shutdown();
        LOG.info("pcf destroying done");
    }

    public void checkExecutorThread() {
        // Any thread other than the executor's fails here.
        if (executorThread.get() == null) {
            throw new IllegalStateException();
        }
    }

    public PeerConnectionFactory getFactory() {
        checkExecutorThread();
        return factory;
    }
}

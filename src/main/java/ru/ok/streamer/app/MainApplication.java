/*
 * Starts the app's global services. onCreate first creates ApiConfig.instance, then sets up
 * verification, PMS, OneLog uploads, themes, activity tracking, file logging, emoji loading,
 * analytics and encoder settings. It also registers LogoutReceiver and fetches a push token. The
 * HTTP transport, a Ut2Controller, is built lazily under initLock, and its UDP config is rebuilt
 * from PMS values and the stored user id and token. That rebuild happens when the controller is
 * first built, when "udp.config" changes, and after each session save or logout.
 */
package ru.ok.streamer.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;

import app.log.AppLogger;
import ok.android.api.ApiConfig;
import okhttp3.OkHttpClient;
import ru.pelraro.libverify.api.VerificationFactory;
import ru.ok.android.util.function.Supplier;
import ru.ok.android.util2.Clock;
import ru.ok.android.util2.NamedThreadFactory;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.android.emoji.span.EmojiLoader;
import ru.ok.android.emoji.span.EmojiManager;
import ru.ok.android.http.HttpStack;
import ru.ok.android.http.HttpUrlConnectionStack;
import ru.ok.android.storage.TransportSelector;
import ru.ok.android.storage.Ut2Config;
import ru.ok.android.storage.Ut2Controller;
import ru.ok.android.onelog.OneLog;
import ru.ok.android.onelog.OneLogger;
import ru.ok.json2.DebugLog;
import ru.ok.media.EncoderConfig;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.messaging.PushNotificationHelper;
import ru.ok.streamer.app.messaging.PushTokenFetcher;
import ru.ok.streamer.app.oom.DebugFileUploadService;
import ru.ok.streamer.app.oom.HttpClientProvider;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.tracker.AnalyticsTracker;
import ru.ok.streamer.ui.UiHelper;
import ru.ok.streamer.ui.camera.share.SharingHelper;
import ru.ok.streamer.utils.ActivityTracker;
import ru.ok.streamer.utils.ConfigurationHelper;
import ru.ok.streamer.utils.ThemeManager;
import ru.ok.streamer.utils.glide.GlideHolder;

public final class MainApplication extends MultiDexApplication implements
        HttpClientProvider {
    public final MainApplicationComponentProvider helper = new MainApplicationComponentProvider(this);
    /**
     * The first argument is 1 here and 0 for fallbackTransport. Both stacks share the component
     * provider, the logger and the clock.
     */
    public final HttpStack primaryTransport = new TransportSelector(1, this, helper, OneLog.logger, clock);
    public final HttpStack fallbackTransport = new TransportSelector(0, this, helper, OneLog.logger, clock);
    public static final boolean isDebug = true;

    /**
     * Null until onCreate runs. The static helpers below depend on it.
     */
    private volatile static Context appContext;
    /**
     * True once Firebase is initialised, so Crashlytics calls have an instance to log to.
     */
    public static volatile boolean crashlyticsEnabled;

    private OkHttpClient httpClient;
    private SharingHelper shareManager;
    private Ut2Controller transport;

    public static final Clock clock = System::nanoTime;

    {
        // Instance initializers run in textual order, so primaryTransport already exists when
        // Glide is given it, before onCreate.
        GlideHolder.transport = primaryTransport;
    }

    private final Object initLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        crashlyticsEnabled = !com.google.firebase.FirebaseApp.getApps(this).isEmpty();
        initApiService();
        initVerification();
        PMS.from(appContext).setVersionCode(1088).checkForSync();
        PMS.sApp = appContext;
        LogUploader.initLogging(appContext);
        ConfigurationHelper.getInstance().registerListener(ThemeManager.getInstance());
        ConfigurationHelper.getInstance().updateContext(appContext);
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        DebugLog.setEnabled(false);
        AppLogger appLogger = new AppLogger(false, true, 2 * 1024);
        // File logging is set up on a background executor, so onCreate does not block on it.
        ThreadUtil.executor.execute(() -> configureLogging(appLogger));
        initEmoji();
        AnalyticsTracker.init(this);
        initMediaConfig();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(new LogoutReceiver(), new IntentFilter(LogoutReceiver.RECEIVE));

        new PushTokenFetcher().fetchToken(this, this::onGcmToken);
    }

    private void configureLogging(AppLogger appLogger) {
        final NamedThreadFactory threadFactory = new NamedThreadFactory("tamtam.log", Thread.MAX_PRIORITY);
        appLogger.init(new File(getFilesDir(), "ttlogs"), threadFactory);
    }

    /**
     * Runs with each fetched push token. Always returns true.
     */
    private Boolean onGcmToken(String token) {
        PushNotificationHelper.storePushToken(getApplicationContext(), token);
        PushNotificationHelper.resetRegistration(getApplicationContext());
        VerificationFactory.refreshGcmToken(getApplicationContext());
        return true;
    }

    private void initVerification() {
        VerificationFactory.setDisableSimDataSend(this, false);
        VerificationFactory.initialize(this);
    }

    private void initApiService() {
        final Supplier<HttpStack> httpStackSupplier = this::getDefaultTransport;
        final Runnable logoutCallback = MainApplication::sendLogoutBroadcast;
        final ok.android.utils.LogSink logSink = new ok.android.utils.CrashlyticsLogSink();
        // The logout callback does not log out directly. It sends the local broadcast that
        // LogoutReceiver handles.
        ApiConfig.instance = new ApiConfig(
                1088,
                false,
                getApplicationContext(),
                fallbackTransport,
                httpStackSupplier,
                logoutCallback,
                e -> reportError(logSink, e),
                OneLog.logger);

        // Runs after every AccountUtils.saveSession and logout.
        AccountUtils.addLogoutCallback(MainApplication::syncSettings);
    }

    /**
     * Forces the lazy creation of the HTTP engine the first time the API asks for a transport.
     */
    private HttpStack getDefaultTransport() {
        return getHttpEngine().getHttpFactory(0);
    }


    private static void sendLogoutBroadcast() {
        final Intent intent = new Intent(LogoutReceiver.RECEIVE);
        // Uses the static appContext, which onCreate sets before initApiService registers this
        // callback.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private static void reportError(ok.android.utils.LogSink logSink, Throwable e) {
        logSink.logException(e);
    }

    /**
     * Forces a PMS sync and schedules a UDP config rebuilt from the user id and token just saved
     * or cleared.
     */
    private static void syncSettings() {
        PMS.from(appContext).sync(true);
        getApplication(appContext).updateUdpConfig(false);
    }

    private void initMediaConfig() {
        EncoderConfig.clientTag = "2467";
        EncoderConfig.versionCode = 1088;
        EncoderConfig.debug = false;
    }

    /**
     * Try not to use this method
     */
    @Deprecated
    public static Context getAppContext() {
        return appContext;
    }

    private void initEmoji() {
        // Non-query tasks run on NetworkExecutor, and query tasks run on ThreadUtil.executor.
        EmojiManager.setLoader(new EmojiLoader() {
            @Override
            public void runTask(Runnable r, boolean isQuery) {
                if (!isQuery) {
                    NetworkExecutor.execute(r);
                } else {
                    ThreadUtil.executor.execute(r);
                }
            }

            @Override
            public void loadImage(String uri, int width, int height, EmojiLoader.EmojiLoadCallback callback, String originUrl) {
                // Glide treats Integer.MIN_VALUE as the original size, so a width of 0 or less
                // loads the full image. The height argument is ignored, and the request is always
                // square.
                int size = width > 0 ? width : Integer.MIN_VALUE;
                final FutureTarget<Bitmap> req =
                        Glide.with(getApplicationContext()).asBitmap().load(Uri.parse(uri)).submit(size, size);
                // req.get() blocks, so it is moved onto the network executor.
                NetworkExecutor.execute(() -> loadIntoCallback(req, callback, uri, width));
            }

            private static void loadIntoCallback(FutureTarget<Bitmap> req,
                                                 EmojiLoader.EmojiLoadCallback callback, String uri, int size) {
                try {
                    final Bitmap bitmap = req.get();
                    // If appContext is still null, the callback is not invoked at all. On any
                    // failure it receives a null drawable.
                    if (appContext != null) {
                        callback.onImageLoaded(uri, size,
                                new BitmapDrawable(appContext.getResources(),
                                        bitmap));
                    }
                } catch (Exception ignored) {
                    callback.onImageLoaded(uri, size, null);
                }
            }

            @Override
            public Drawable convertDrawable(Drawable drawable) {
                // A GIF is flattened to its first frame. Every other drawable type gives null.
                if (drawable instanceof GifDrawable) {
                    return new BitmapDrawable(
                            getResources(), ((GifDrawable) drawable).getFirstFrame());
                }
                return null;
            }

            @Override
            public void logEvent(String event, String... args) {
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the secondary dex files are loaded before any code in them is
        // reached.
        MultiDex.install(this);
    }

    public PMS getPms() {
        return PMS.from(this);
    }


    @Override
    public OkHttpClient getHttpClient() {
        return getOkHttpClient();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ConfigurationHelper.getInstance().updateResources(this);
    }

    public static MainApplication getApplication(Context obtainFrom) {
        // Only valid when the application context is this class, otherwise the cast throws.
        return (MainApplication) obtainFrom.getApplicationContext();
    }

    /**
     * Builds one shared client lazily. The method lock makes concurrent first calls return the
     * same instance.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public SharingHelper getShareManager() {
        // Limited to the main thread, which is why the lazy creation below needs no lock.
        if (!ThreadUtil.isMainThread()) {
            throw new AssertionError();
        }
        if (shareManager == null) {
            shareManager = new SharingHelper(this);
        }
        return shareManager;
    }

    public Ut2Controller getHttpEngine() {
        synchronized (initLock) {
            if (transport == null) {
                final PMS pms = getPms();
                final OneLogger oneLog = OneLog.logger;
                final UiHelper.ExceptionReporter exceptionReporter = new UiHelper.ExceptionReporter();
                // Each timeout comes from PMS and defaults to 30000. The API stack and the image
                // stack are configured separately.
                final int connectTimeout = pms.getIntValue("http.timeout.connect", 30000);
                final int readTimeout = pms.getIntValue("http.timeout.read", 30000);
                final int iConnectTimeout = pms.getIntValue("img.timeout.connect", 30000);
                final int iReadTimeout = pms.getIntValue("img.timeout.read", 30000);
                final HttpUrlConnectionStack reqTransport = new HttpUrlConnectionStack()
                        .setReadTimeout(readTimeout)
                        .setConnectTimeout(connectTimeout);
                final HttpUrlConnectionStack imgTransport = new HttpUrlConnectionStack()
                        .setReadTimeout(iReadTimeout)
                        .setConnectTimeout(iConnectTimeout);
                transport = new Ut2Controller(this, oneLog, exceptionReporter, reqTransport, imgTransport, null);
                // Runs while initLock is held. Java monitors are re-entrant, and transport is
                // already assigned, so updateUdpConfig applies the config with setConfig.
                updateUdpConfig(true);
                // Queues an upload of each trace file the controller reports when it starts.
                for (File file : transport.getTraceFiles()) {
                    final Intent intent = new Intent(this, DebugFileUploadService.class);
                    intent.putExtra("EXTRA_UPLOAD_FILE", file.getAbsolutePath())
                            .putExtra("EXTRA_UPLOAD_FILE_TYPE", "ut2trace");
                    DebugFileUploadService.enqueueUpload(this, intent, "ru.ok.live");
                }
                // Later PMS changes to "udp.config" schedule a rebuilt config.
                pms.listen("udp.config", this::onUdpConfigChanged);
            }
            return transport;
        }
    }

    private void onUdpConfigChanged() {
        updateUdpConfig(false);
    }

    public void updateUdpConfig(boolean initialUpdate) {
        final Ut2Controller transport;
        // The controller is copied under the lock. The config is parsed outside it.
        synchronized (initLock) {
            transport = this.transport;
        }
        if (transport == null) {
            // getHttpEngine applies the current config when it builds the controller.
            return;
        }
        final String udpCfg = getPms().getStringValue("udp.config", "disabled");
        final String crefShuffle = getPms().getStringValue("udp.config.cref-shuffle", "");
        final String userIdStr = AccountUtils.getUserId(this);
        final Ut2Config config = Ut2Config.parse(udpCfg,
                userIdStr == null || userIdStr.isEmpty() ? 0L : Long.valueOf(userIdStr),
                AccountUtils.getAuthToken(this), transport, crefShuffle);
        // The first build applies the config at once. Later changes go through scheduleConfig.
        if (initialUpdate) {
            transport.setConfig(config);
        } else {
            transport.scheduleConfig(config);
        }
    }
}

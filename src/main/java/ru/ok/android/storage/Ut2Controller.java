/*
 * Owns the transport client, its session and five channels, and decides for each HTTP request
 * whether it goes through the transport. New configs arrive through scheduleConfig as handler
 * message 2, and setConfig applies them under configLock. When the connection identity is
 * unchanged, setConfig only rewraps the channels around the existing transports. Any other change
 * tears down and recreates the session, cipher factory, channels and push subscription.
 * findChannel picks a channel by connection type and priority, then filters it by fatal state, ban
 * timer, transport flags and host, while connectivity broadcasts arrive as message 1 and toggle
 * the client.
 */
package ru.ok.android.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import one.transport.c.cipher.AesCipher;
import one.transport.c.cipher.Cipher;
import one.transport.c.cipher.CompressionMode;
import one.transport.core.CallOptions;
import one.transport.core.Config;
import one.transport.core.ClientBuilder;
import one.transport.core.ConnectionSource;
import one.transport.core.ProtocolConstants;
import one.transport.core.RequestOptions;
import one.transport.core.Transport;
import one.transport.core.TransportClient;
import one.transport.core.TransportFlags;
import one.transport.core.TransportOptions;
import one.transport.push.Credentials;
import one.transport.push.PushManager;
import one.transport.random.RandomUtils;

import ru.ok.android.util.function.Supplier;
import ru.ok.android.http.HttpRequest;
import ru.ok.android.http.HttpStack;
import ru.ok.android.onelog.OneLogItem;
import ru.ok.android.onelog.OneLogger;
import ru.ok.android.util2.Clock;
import ru.ok.android.util2.SignalTimer;
import ru.ok.nativenet.BoringAES;
import ru.ok.nativenet.ErrorReporter;

/**
 * Holds reference to UT2 client and provides logging facilities.
 */
public class Ut2Controller implements Handler.Callback {

  // the supported version string must have the major.minor.patch form
  static {
    // Runs once at class load. A string that does not split into three integer parts makes class
    // initialisation fail with AssertionError or NumberFormatException.
    String[] tokens = "2.6.7".split("\\.");
    if (tokens.length != 3) {
      throw new AssertionError();
    }
    Integer.parseInt(tokens[0]);
    Integer.parseInt(tokens[1]);
    Integer.parseInt(tokens[2]);
  }

  /**
   * configLock serialises replacing the config, session, client and channels; filesLock serialises
   * moving finished trace files.
   */
  private final Object configLock = new Object();
  private final Context context;
  public final Supplier<Looper> looperProvider;
  public final ConnectivityManager connectivityManager;
  public final HttpStack primaryHttp;
  public final HttpStack secondaryHttp;
  private final Object filesLock = new Object();
  private final Ut2Params params;

  /**
   * Persisted under "ut2.fail.time". resetFailTimer marks it, and findChannel checks it against
   * the config's banTime.
   */
  final SignalTimer failTimer;
  private final OneLogger oneLog;
  private TransportClient transportClient;
  private Transport session;
  /**
   * Ensures trace files are rotated and the asynchronous drains are started at most once per
   * controller.
   */
  private boolean traceDumped;
  /**
   * These volatile fields are written under configLock but read without it by selectChannel and
   * findChannel. selectChannel copies config into a local so that one request sees a single
   * snapshot.
   */
  private volatile Ut2Config config;
  volatile Ut2Channel mainChannel;
  volatile Ut2Channel streamChannel;
  volatile Ut2Channel mainChannelAlt;
  volatile Ut2Channel imageChannel;
  volatile Ut2Channel imageChannelAlt;
  /**
   * Set by Ut2Listener.onError; while it is true, findChannel returns null for every request.
   */
  volatile boolean fatal;
  private final String sessionId;
  private Handler handler;

  public Ut2Controller(Context context, OneLogger oneLog, Supplier<Looper> looperProvider, HttpStack primaryHttp, HttpStack secondaryHttp, Ut2Params params) {
    this.oneLog = oneLog;
    this.context = context;
    this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.looperProvider = looperProvider;
    this.primaryHttp = primaryHttp;
    this.secondaryHttp = secondaryHttp;
    this.params = params;
    try {
      // Initialises native library loading before a native cipher factory can be selected. An
      // IOException is ignored, so construction continues.
      com.facebook.soloader.SoLoader.init(context, com.facebook.soloader.SoLoader.SOLOADER_ALLOW_ASYNC_INIT);
    } catch (IOException ignored) {
    }

    // Every connectivity broadcast is forwarded to the handler as message 1.
    ConnectivityReceiver receiver = new ConnectivityReceiver(this);
    context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    this.failTimer = new SignalTimer(context, "ut2.fail.time", Clock.SYSTEM_CLOCK);
    sessionId = Long.toHexString(RandomUtils.randomLong());
  }

  public void scheduleConfig(Ut2Config config) {
    // Message 2 makes handleMessage call setConfig on the handler's looper thread.
    getHandler().obtainMessage(2, config).sendToTarget();
  }

  public void setConfig(Ut2Config config) {
    synchronized (configLock) {
      // A null or unsupported config clears the stored config and tears everything down. The
      // channels become null, so findChannel returns null until a usable config arrives.
      if (config == null || !isVersionSupported(config)) {
        this.config = null;
        releaseSession();
        return;
      }
      // Only the uid counts as a credential change; a new authToken with the same uid keeps the
      // existing session.
      boolean credentialsChanged = this.config == null || config.uid != this.config.uid;
      startTracing(config);
      // If endpoints, public key, renew period, uid and policy all match, the transports are kept
      // and only the channels are rebuilt. Otherwise the rebuild runs in this order: release the
      // old session, open a new one, select the cipher factory, then create the channels and the
      // push setup, both of which use the new session.
      if (this.config != null &&
        this.config.endpoints.equals(config.endpoints) &&
        this.config.cipherPublicKey.equals(config.cipherPublicKey) &&
        this.config.cipherRenewPeriod == config.cipherRenewPeriod &&
        !credentialsChanged &&
        this.config.policy.equals(config.policy)
        ) {
        updateChannels(config);
      } else {
        releaseSession();
        createSession(config);
        configureCrypto(config);
        createChannels(config);
        sendClientParams(config);
      }
      // Published last: on first setup config stays null until the channels exist, so
      // selectChannel returns null meanwhile.
      this.config = config;
    }
  }

  private void startTracing(Ut2Config config) {
    // No config or a factor of -1 restores 24 mask bits; any other factor is used directly.
    if (config == null || config.traceRefFactor == -1) {
      ProtocolConstants.setMaskBits(24); // default mask bits
    } else {
      ProtocolConstants.setMaskBits(config.traceRefFactor);

      // On the first config with tracing on, any previous trace files are rotated. Then
      // asynchronous drains start writing into fresh files at the same paths.
      if (!traceDumped) {
        File packetTraceFile = new File(context.getFilesDir(), "ut2-trace");
        File requestTraceFile = new File(context.getFilesDir(), "ut2-rpc-timing");
        dumpTraceIfLarge(packetTraceFile, config.packetIoMinSize);
        dumpTraceIfLarge(requestTraceFile, config.reqTimingMinSize);

        final ResultHandler nohupHandler = new ResultHandler(getHandler());
        ProtocolConstants.headerPool.drainAsync(new DataRecordSink(packetTraceFile), nohupHandler, 5000L);
        RequestMetrics.bytesSupplier.drainAsync(new ByteArrayFileSink(requestTraceFile), nohupHandler, 5000L);
        traceDumped = true;
      }
    }
  }

  /**
   * A file at or below the threshold is deleted. A larger one is moved into ut2-trace-done under a
   * random hex name. With the 16384 default, a 20000-byte packet trace is kept, but one of exactly
   * 16384 bytes is deleted.
   */
  private void dumpTraceIfLarge(File file, int threshold) {
    if (file.exists()) {
      if (file.length() <= threshold) {
        file.delete();
      } else {
        File newDir = new File(context.getFilesDir(), "ut2-trace-done");
        newDir.mkdirs();
        File newFile = new File(newDir, Long.toHexString(RandomUtils.randomLong()));
        file.renameTo(newFile);
      }
    }
  }

  /**
   * Moves every finished trace file into the cache directory and returns the new paths. When the
   * ut2-trace-done directory is missing or unreadable, it returns an empty list.
   */
  public List<File> getTraceFiles() {
    synchronized (filesLock) {
      File oldDir = new File(context.getFilesDir(), "ut2-trace-done");
      File[] files = oldDir.listFiles();
      if (files == null) {
        return Collections.emptyList();
      }

      ArrayList<File> oldFiles = new ArrayList<>();
      File newDir = context.getCacheDir();
      for (File file : files) {
        File newFile = new File(newDir, file.getName());
        file.renameTo(newFile);
        oldFiles.add(newFile);
      }
      return oldFiles;
    }
  }

  private boolean isVersionSupported(Ut2Config config) {
    // Requires an exact match with the same string the static block validates.
    return config.supportedVersions.contains("2.6.7");
  }

  private void sendClientParams(Ut2Config config) {
    // Push runs only when params were supplied and the config enables it. Each pushed payload is
    // passed to params.payloadConsumer, the client properties are sent, and the config's token is
    // set as the credential.
    if (params != null && config.pushEnabled) {
      PushManager pusher = new PushManager(session);
      pusher.subscribe(new PushManager.PushListener() {
        @Override
        public void onPush(byte[] data) {
          params.payloadConsumer.accept(data);
        }
      });
      pusher.newPropsBuilder().
        put("user.agent", params.userAgent).
        put("user.subscription_args", params.subscriptionArgs).
        apply();
      pusher.setCredentials(new Credentials().
        withApplicationKey(params.applicationKey).
        withToken(config.authToken));
    }
  }

  private void updateChannels(Ut2Config config) {
    // This is reached only from the fast path, where an earlier config means channels were already
    // created. All five are rebuilt with the new config and hosts but keep their transport flags
    // and HttpStack.
    if (mainChannel == null) throw new AssertionError();
    if (imageChannel == null) throw new AssertionError();

    mainChannelAlt = new Ut2Channel(config, mainChannelAlt.transport, config.apiHosts, mainChannelAlt.http);
    imageChannel = new Ut2Channel(config, imageChannel.transport, config.imageHosts, imageChannel.http);
    mainChannel = new Ut2Channel(config, mainChannel.transport, config.apiHosts, mainChannel.http);
    imageChannelAlt = new Ut2Channel(config, imageChannelAlt.transport, config.imageHosts, imageChannelAlt.http);
    streamChannel = new Ut2Channel(config, streamChannel.transport, config.apiHosts, streamChannel.http);
  }

  private void createSession(Ut2Config config) {
    // The client is created once and kept until releaseSession clears it. Its first creation posts
    // message 1 with no intent, so the client's enabled state is set from current connectivity.
    if (transportClient == null) {
      transportClient = TransportClient.create("app-pool", new ClientBuilder().
        withListener(new Ut2Listener(this, oneLog)).
        withRecordStore(new PrefsByteStorage("ut2-pool-cache", context)));
      getHandler().obtainMessage(1).sendToTarget();
    }

    TransportOptions options = new TransportOptions().withPolicy(config.policy);
    session = transportClient.query(config.endpoints, options);
  }

  private void configureCrypto(Ut2Config config) {
    // These are process-wide static assignments, so the chosen cipher factory applies to every
    // cipher created afterwards.
    ErrorReporter.listener = new ErrorLogger(this);
    if (config.nativeCrypto) {
      Cipher.CipherHelper.factory = BoringAES.BoringAesFactory.instance;
    } else {
      Cipher.CipherHelper.factory = AesCipher.AesCipherFactory.INSTANCE;
    }
  }

  private void createChannels(Ut2Config config) {
    // All five channels share one flags instance, which is subscribed to the session only after
    // every channel exists. findChannel reads its enabled field.
    TransportFlags regularFlags = new TransportFlags();

    // One key exchange result is shared as the key source for all five streams.
    TransportClient.KeyExchange keyExchange = transportClient.keyExchange(session);
    keyExchange.configure(new Config().withVerifyKey(config.cipherPublicKey).withTimeout(1L, TimeUnit.HOURS));
    ConnectionSource keyExchangeResult = keyExchange.create();

    // All five streams share the name "http-proxy" and the key source but differ in priority: main
    // API 9, main image 7, both alternates 5, and stream 4. Only the two API streams add deflate
    // filter and transform.
    TransportClient.StreamRequest apiMainRequest = transportClient.stream(session);
    apiMainRequest.configure(new RequestOptions().withName("http-proxy").withKeySource(keyExchangeResult).
      withFilter(CompressionMode.deflate).withTransform(CompressionMode.deflate).withPriority(9));
    mainChannel = new Ut2Channel(config, regularFlags, config.apiHosts, createHttpAdapter(apiMainRequest, config.apiTimeouts));

    TransportClient.StreamRequest apiAltRequest = transportClient.stream(session);
    apiAltRequest.configure(new RequestOptions().withName("http-proxy").withKeySource(keyExchangeResult).
      withFilter(CompressionMode.deflate).withTransform(CompressionMode.deflate).withPriority(5));
    mainChannelAlt = new Ut2Channel(config, regularFlags, config.apiHosts, createHttpAdapter(apiAltRequest, config.apiTimeouts));

    TransportClient.StreamRequest imgMainRequest = transportClient.stream(session);
    imgMainRequest.configure(new RequestOptions().withName("http-proxy").withKeySource(keyExchangeResult).withPriority(7));
    imageChannel = new Ut2Channel(config, regularFlags, config.imageHosts, createHttpAdapter(imgMainRequest, config.imageTimeouts));

    TransportClient.StreamRequest imgAltRequest = transportClient.stream(session);
    imgAltRequest.configure(new RequestOptions().withName("http-proxy").withKeySource(keyExchangeResult).withPriority(5));
    imageChannelAlt = new Ut2Channel(config, regularFlags, config.imageHosts, createHttpAdapter(imgAltRequest, config.imageTimeouts));

    TransportClient.StreamRequest streamReq = transportClient.stream(session);
    streamReq.configure(new RequestOptions().withName("http-proxy").withKeySource(keyExchangeResult).withPriority(4));
    streamChannel = new Ut2Channel(config, regularFlags, config.apiHosts, createHttpAdapter(streamReq, config.apiTimeouts));

    regularFlags.subscribe(session);
  }

  HttpStack createHttpAdapter(TransportClient.StreamRequest streamRequest, CallOptions apiTimeouts) {
    return new TransportHttpAdapter(streamRequest, apiTimeouts, this);
  }

  /**
   * Type 0 is gated by apiEnabled, 1 by imageEnabled and 2 by oneLogEnabled, and any other type
   * throws. Type 2 ignores lowPrio. For example, type 1 with lowPrio true returns imageChannelAlt
   * when lowPrioEnabled is set, and imageChannel otherwise.
   */
  Ut2Channel selectChannel(int connectionType, boolean lowPrio) {
    Ut2Config config = this.config;
    if (config == null) {
      return null;
    }

    boolean enabled;
    if (connectionType == 0) {
      enabled = config.apiEnabled;
    } else if (connectionType == 1) {
      enabled = config.imageEnabled;
    } else if (connectionType == 2) {
      enabled = config.oneLogEnabled;
    } else {
      throw new AssertionError("unknown ct " + connectionType);
    }
    if (!enabled) {
      return null;
    }

    if (connectionType == 2) {
      return streamChannel;
    }
    if (lowPrio && config.lowPrioEnabled) {
      return connectionType == 1 ? imageChannelAlt : mainChannelAlt;
    }
    return connectionType == 1 ? imageChannel : mainChannel;
  }

  public HttpStack getHttpFactory(int connectionType) {
    // Type 1 maps to the secondary stack; every other type, including 2, maps to the primary one.
    return connectionType == 1 ? secondaryHttp : primaryHttp;
  }

  @SuppressWarnings("SameParameterValue")
  public void logError(Throwable throwable, String subEvent) {
    // Logs the event "ut2." + subEvent first, then reports the throwable to Crashlytics wrapped in
    // Ut2Exception. An exception thrown while reporting is swallowed.
    logEvent(subEvent);
    try {
      FirebaseCrashlytics.getInstance().recordException(new Ut2Exception(subEvent, throwable));
    } catch (Exception ignored) {
    }
  }

  @SuppressWarnings("WeakerAccess")
  public void logEvent(String subEvent) {
    try {
      String eventName = "ut2." + subEvent;
      OneLogItem event = OneLogItem.builder().
        setCollector("ok.mobile.app.exp").
        setType(1).
        setOperation(eventName).
        setCount(1).
        setTime(0L).
        build();
      oneLog.log(event);
    } catch (Exception ex) {
      try {
        FirebaseCrashlytics.getInstance().recordException(ex);
      } catch (Exception ignored) {
      }
    }
  }

  public static boolean hasNetworkConnection(Context context, Intent intent) {
    // A broadcast flagged with no connectivity answers false at once. A null intent, as posted by
    // createSession, goes straight to the active network check.
    if (intent != null && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
      return false;
    }
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return false;
    }
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo == null) {
      return false;
    }
    return netInfo.getState() == NetworkInfo.State.CONNECTED;
  }

  @Override
  public boolean handleMessage(Message message) {
    // Returning false for an unknown message lets Handler fall back to its own handleMessage.
    switch (message.what) {
      case 1:
        synchronized (configLock) {
          if (transportClient != null) {
            // The client follows connectivity only when the config asks for it; otherwise it is
            // forced on, including after a config turns this option off.
            if (config != null && config.setActive) {
              boolean active = hasNetworkConnection(context, (Intent) message.obj);
              transportClient.setEnabled(active);
            } else {
              transportClient.setEnabled(true);
            }
          }
        }
        return true;
      case 2:
        setConfig((Ut2Config) message.obj);
        return true;
    }

    return false;
  }

  public Handler getHandler() {
    // Created on first use with the looper from looperProvider; every message and config change
    // then runs on that looper.
    if (handler == null) {
      handler = new Handler(looperProvider.get(), this);
    }
    return handler;
  }

  /**
   * A null result means the request does not use the transport. The checks run in order: fatal
   * state, channel choice (with cacheable requests treated as low priority), ban, transport
   * enabled, and an exact match of the URL's host.
   */
  Ut2Channel findChannel(HttpRequest httpRequest, int connectionType) {
    if (fatal) {
      return null;
    }
    Ut2Channel channelParams = selectChannel(connectionType, httpRequest.cacheable);
    if (channelParams == null) {
      return null;
    }
    // The ban applies only while banTime is positive and has not yet elapsed since failTimer was
    // last marked.
    if (channelParams.config.banTime > 0 && !failTimer.isElapsed(channelParams.config.banTime)) {
      return null;
    }
    if (!channelParams.transport.enabled) {
      return null;
    }

    String host = Uri.parse(httpRequest.url).getHost();
    if (!channelParams.hosts.contains(host)) {
      return null;
    }

    return channelParams;
  }

  public void resetFailTimer() {
    failTimer.markSignal();
  }

  /**
   * The channels are nulled first so that findChannel stops returning them, then the session and
   * client are closed. The next createSession builds a new client. The lock is reentrant when
   * setConfig calls this.
   */
  void releaseSession() {
    synchronized (configLock) {
      mainChannel = null;
      imageChannel = null;
      mainChannelAlt = null;
      imageChannelAlt = null;
      streamChannel = null;
      if (session != null) {
        session.close();
      }
      session = null;
      if (transportClient != null) {
        transportClient.close();
      }
      transportClient = null;
    }
  }

  private static class ConnectivityReceiver extends BroadcastReceiver {
    private final Ut2Controller controller;

    public ConnectivityReceiver(Ut2Controller controller) {
      this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The intent travels as the message object so the handler can read EXTRA_NO_CONNECTIVITY.
      controller.getHandler().obtainMessage(1, intent).sendToTarget();
    }
  }

  /**
   * Carries subEvent as its message so Crashlytics reports can be told apart by the sub-event.
   */
  public static class Ut2Exception extends Exception {
    public Ut2Exception(String message, Throwable cause) {
      super(message, cause);
    }
  }
}

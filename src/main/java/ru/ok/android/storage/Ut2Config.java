/*
 * Parses a JSON settings string, plus a text list of policy flag commands, into a settings object
 * with final fields for the transport. parse returns null, without logging, when the uid is 0, the
 * token is null, or the value is null or "disabled". It also returns null when a required JSON key
 * is missing or mistyped, and logs that failure through the controller. Otherwise it fills local
 * collections, carries four values through ConfigFields and calls the constructor. Ut2Controller
 * compares the endpoints, key, renew period, uid and policy of old and new instances to decide
 * whether to rebuild its session.
 */
package ru.ok.android.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.transport.core.CallOptions;
import one.transport.core.Endpoint;
import one.transport.core.Policy;

import one.transport.c.m.e.Strings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ut2Config {
  public final boolean setActive;
  /**
   * -1 when absent; findChannel applies a ban only when this is positive.
   */
  public final long banTime;
  public final List<Endpoint> endpoints;
  public final String cipherPublicKey;
  public final int cipherRenewPeriod;
  public final one.transport.core.Policy policy;
  public final boolean logBadImages;
  public final boolean timeBased;
  public final int packetIoMinSize;
  public final int reqTimingMinSize;
  public final CallOptions apiTimeouts;
  public final CallOptions imageTimeouts;
  public final Set<String> imageHosts;
  public final Set<String> apiHosts;
  public final boolean apiEnabled;
  public final boolean imageEnabled;
  public final boolean oneLogEnabled;
  public final boolean nativeCrypto;
  public final boolean lowPrioEnabled;
  public final Set<String> apiFatalErrors;
  public final long uid;
  public final String authToken;
  public final boolean pushEnabled;
  public final Set<String> supportedVersions;
  /**
   * -1 turns trace masking off in Ut2Controller.startTracing; any other value is passed on as mask
   * bits.
   */
  public final int traceRefFactor;

  public Ut2Config(List<Endpoint> endpoints, String cipherPublicKey,
                   int cipherRenewPeriod,
                   CallOptions apiTimeouts,
                   CallOptions imageTimeouts,
                   Set<String> imageHosts,
                   Set<String> apiHosts,
                   boolean apiEnabled,
                   boolean imageEnabled,
                   boolean oneLogEnabled,
                   long banTime,
                   boolean useNativeCrypto,
                   boolean lowPrioEnabled,
                   Set<String> apiFatalErrors,
                   boolean logBadImages,
                   boolean setActive,
                   long uid,
                   String authToken,
                   boolean pushEnabled,
                   Set<String> supportedVersions,
                   int traceRefFactor,
                   ConfigFields fields) {
    // endpoints, imageHosts and apiFatalErrors are kept as read-only views over the passed
    // collections, while apiHosts and supportedVersions are stored as given.
    this.endpoints = Collections.unmodifiableList(endpoints);
    this.cipherPublicKey = cipherPublicKey;
    this.cipherRenewPeriod = cipherRenewPeriod;
    this.apiTimeouts = apiTimeouts;
    this.imageTimeouts = imageTimeouts;
    this.imageHosts = Collections.unmodifiableSet(imageHosts);
    this.apiHosts = apiHosts;
    this.apiEnabled = apiEnabled;
    this.imageEnabled = imageEnabled;
    this.oneLogEnabled = oneLogEnabled;
    this.banTime = banTime;
    this.nativeCrypto = useNativeCrypto;
    this.lowPrioEnabled = lowPrioEnabled;
    this.apiFatalErrors = Collections.unmodifiableSet(apiFatalErrors);
    this.logBadImages = logBadImages;
    this.setActive = setActive;
    this.uid = uid;
    this.authToken = authToken;
    this.pushEnabled = pushEnabled;
    this.supportedVersions = supportedVersions;
    this.traceRefFactor = traceRefFactor;

    // These checks run after the fields are assigned, so a bad value aborts construction with
    // AssertionError. parse returns null earlier for a zero uid or a null token, but an empty
    // token passes parse and fails here.
    if (uid == 0) throw new AssertionError("uid = 0");
    if (authToken == null || authToken.isEmpty()) throw new AssertionError("authToken == null || authToken.isEmpty() ");

    this.timeBased = fields.timeBased;
    this.packetIoMinSize = fields.packetIoMinSize;
    this.reqTimingMinSize = fields.reqTimingMinSize;
    this.policy = fields.policy;
  }

  /**
   * Carries the values set at different points in parse, three from JSON and the policy after the
   * flag list, so the constructor receives them as one argument.
   */
  static class ConfigFields {
    boolean timeBased;
    Policy policy;
    int packetIoMinSize;
    int reqTimingMinSize;
  }

  public static Ut2Config parse(String value, long uid, String authToken, Ut2Controller controller, String rawform) {
    if (uid == 0 || authToken == null) {
      return null;
    }
    if (value == null || "disabled".equals(value)) {
      return null;
    }

    List<Endpoint> endpoints = new ArrayList<>();
    CallOptions apiTimeouts = new CallOptions();
    CallOptions imageTimeouts = new CallOptions();
    Set<String> imageHosts = new HashSet<>();
    Set<String> apiHosts = new HashSet<>();
    Set<String> apiFatalErrors = new HashSet<>();
    Set<String> supportedVersions = new HashSet<>();
    boolean apiEnabled;
    boolean imageEnabled;
    boolean lowPrioEnabled;
    boolean logBadImages;
    boolean nativeCrypto;
    boolean oneLogEnabled;
    boolean pushEnabled;
    boolean setActive;
    String cipherPublicKey;
    int renewPeriod;
    int traceRefFactor;
    long banTime;

    ConfigFields fields = new ConfigFields();

    try {
      JSONObject json = new JSONObject(value);

      // Keys read with getX are required: a missing or mistyped one throws JSONException and parse
      // returns null. Keys read with optX fall back to the defaults shown.
      apiEnabled = json.getBoolean("enabled.api");
      nativeCrypto = json.getBoolean("native.crypto");
      imageEnabled = json.getBoolean("enabled.image");
      oneLogEnabled = json.optBoolean("enabled.onelog", false);
      fields.timeBased = json.optBoolean("enabled.mode.timeBased", false);
      // The defaults, 16 * 1024 = 16384 and 2 * 1024 = 2048, are the byte thresholds that
      // Ut2Controller.dumpTraceIfLarge compares trace file lengths against.
      fields.packetIoMinSize = json.optInt("log.packetIOMinSize", 16 * 1024);
      fields.reqTimingMinSize = json.optInt("log.reqTimingMinSize", 2 * 1024);
      pushEnabled = json.optBoolean("enabled.push", false);
      cipherPublicKey = json.getString("cipher.public.key");
      renewPeriod = json.getInt("cipher.renew.period");
      lowPrioEnabled = json.optBoolean("low.prio.enabled", false);
      logBadImages = json.optBoolean("log.img.bad.responses", false);
      traceRefFactor = json.getInt("trace.ref.factor");
      setActive = json.optBoolean("set.active", false);

      // Both timeout sets share "timeout.connection" as their idle timeout; the result of each
      // chain replaces the starting CallOptions.
      apiTimeouts = apiTimeouts.
              withTimeout(json.getInt("timeout.api")).
              withFirstTimeout(json.getInt("timeout.api.first")).
              withIdleTimeout(json.getInt("timeout.connection"));
      imageTimeouts = imageTimeouts.
              withTimeout(json.getInt("timeout.image")).
              withFirstTimeout(json.getInt("timeout.image.first")).
              withIdleTimeout(json.getInt("timeout.connection"));

      JSONArray ihosts = json.getJSONArray("image.hosts");
      for (int i = 0; i < ihosts.length(); i++) {
        imageHosts.add(ihosts.getString(i));
      }
      // -1 when absent, which findChannel treats as no ban because it only checks positive values.
      banTime = json.optLong("ban.time", -1);

      JSONArray apiHostsArray = json.getJSONArray("api.hosts");
      for (int i = 0; i < apiHostsArray.length(); i++) {
        apiHosts.add(apiHostsArray.getString(i));
      }

      JSONArray hosts = json.getJSONArray("hosts");
      Endpoint endpoint;
      for (int i = 0; i < hosts.length(); i++) {
        JSONObject headObj = hosts.getJSONObject(i);
        String host = headObj.getString("host");
        int tcpPort = headObj.optInt("tcp.port", -1);
        int udpPort = headObj.optInt("udp.port", -1);
        // An entry with any positive tcp.port or udp.port uses the separate ports and leaves the
        // missing one at -1. For example, {"host":h,"udp.port":443} gives udp 443 and tcp -1.
        // Otherwise a single "port" is required, so {"host":h} alone throws and parse returns
        // null.
        if (tcpPort > 0 || udpPort > 0) {
          endpoint = Endpoint.of(host).
              withUdpPort(udpPort).
              withTcpPort(tcpPort).
              build();
        } else {
          int port = headObj.getInt("port");
          endpoint = Endpoint.of(host).withPort(port).build();
        }
        endpoints.add(endpoint);
      }

      // Optional; when the array is absent the set stays empty.
      JSONArray apiErrors = json.optJSONArray("api.fatal.errors");
      if (apiErrors != null) for (int i = 0; i < apiErrors.length(); i++) {
        apiFatalErrors.add(apiErrors.getString(i));
      }

      // Required. Ut2Controller accepts the config only if this list contains the version string
      // it checks.
      JSONArray versionsArray = json.getJSONArray("supported.versions2");
      for(int i = 0; i < versionsArray.length(); i++) {
        supportedVersions.add(versionsArray.getString(i));
      }

    } catch (JSONException e) {
      controller.logError(e, "ut2.cfg.parse");
      return null;
    }

    // uid % 256 picks the policy bucket; for example, uid 1000 gives bucket 232.
    one.transport.core.Policy policy = Policy.DEFAULT.forBucket((int) (uid % 256));
    if (rawform != null) {
      // Each line is trimmed. "set N" turns flag N on and "unset N" turns it off, and other lines
      // are ignored. A line whose N is not an integer, such as "set x", is skipped without
      // affecting the others. Later lines override earlier ones for the same flag.
      for (String token : Strings.split(rawform, '\n')) {
        try {
          token = token.trim();
          String prefix;
          if ((prefix = Strings.stripPrefix("set ", token)) != null) {
            policy = policy.withFlag(Integer.parseInt(prefix), true);
          } else if ((prefix = Strings.stripPrefix("unset ", token)) != null) {
            policy = policy.withFlag(Integer.parseInt(prefix), false);
          }
        } catch (NumberFormatException ignored) {
        }
      }
    }

    // The policy is stored only after the JSON parse succeeded, so a failed parse never reaches
    // this point.
    fields.policy = policy;

    return new Ut2Config(endpoints, cipherPublicKey, renewPeriod, apiTimeouts, imageTimeouts, imageHosts, apiHosts, apiEnabled, imageEnabled, oneLogEnabled, banTime, nativeCrypto, lowPrioEnabled, apiFatalErrors, logBadImages, setActive, uid, authToken, pushEnabled, supportedVersions, traceRefFactor, fields);
  }

}

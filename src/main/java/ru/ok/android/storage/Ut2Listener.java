/*
 * Receives callbacks from the transport client created in Ut2Controller.createSession. An error
 * marks the controller fatal and logs it. Each statistics callback packs its positive counters
 * into one comma-separated "name:value" list and sends it as a single OneLog event, skipping the
 * event when none are positive.
 */
package ru.ok.android.storage;

import one.transport.core.Reset;
import one.transport.core.Signal;
import one.transport.core.TransferStats;
import one.transport.core.TransportListener;
import one.transport.core.util.SendWindow;

import ru.ok.android.onelog.OneLogItem;
import ru.ok.android.onelog.OneLogger;

public class Ut2Listener implements TransportListener {
  private final Ut2Controller manager;
  private final OneLogger oneLog;

  Ut2Listener(Ut2Controller manager, OneLogger oneLog) {
    this.manager = manager;
    this.oneLog = oneLog;
  }

  @Override
  public void onError(Throwable throwable) {
    // The flag is set before logging, so findChannel refuses requests even if reporting fails.
    manager.fatal = true;
    manager.logError(throwable, "fatal");
  }

  @Override
  public void onStats(TransferStats transferStats) {
    new EventBuilder(oneLog).
        addParam("a.dt", transferStats.receivedBytes).
        addParam("a.du", transferStats.droppedFrames).
        addParam("a.rt", transferStats.retryCount).
        addParam("a.ru", transferStats.errorCount).
        send();
  }

  @Override
  public void onPacket(Signal signal) {
    new EventBuilder(oneLog).
        addParam("t.r_d", signal.readDelay).
        addParam("t.r_c", signal.readCount).
        addParam("t.r_p", signal.readPending).
        addParam("t.r_h", signal.readHeaders).
        send();
  }

  @Override
  public void onResponse(Reset reset) {
    new EventBuilder(oneLog).
        addParam("u.r_d", reset.resetDelay).
        addParam("u.re_d", reset.resetRetryDelay).
        addParam("u.r_c", reset.resetCount).
        addParam("u.x_d", reset.xmitDelay).
        addParam("u.ms_d", reset.msDelay).
        addParam("u.rr_d", reset.rrDelay).
        send();
  }

  @Override
  public void onRead(SendWindow sendWindow) {
    new EventBuilder(oneLog).
        addParam("ur.r", sendWindow.retransmits).
        addParam("ur.r_d", sendWindow.retransDelay).
        addParam("ur.r_d0", sendWindow.retransDelayZero).
        addParam("ur.r_x", sendWindow.retransExpired).
        addParam("ur.r_c", sendWindow.retransCount).
        addParam("ur.r_r", sendWindow.retransRecovered).
        addParam("ur.r_h", sendWindow.retransHoles).
        addParam("ur.r_o", sendWindow.retransOverflow).
        addParam("ur.r_p", sendWindow.retransPending).
        addParam("ur.r_broken", sendWindow.retransBroken).
        addParam("ur.r_unknown", sendWindow.retransUnknown).
        send();
  }

  /**
   * Each callback uses a new builder and sends from it once.
   */
  private static class EventBuilder {
    StringBuilder params = new StringBuilder();
    final OneLogger oneLog;

    private EventBuilder(OneLogger oneLog) {
      this.oneLog = oneLog;
    }

    EventBuilder addParam(String name, int value) {
      // Zero and negative values are left out. For example, addParam("a.dt",5), addParam("a.du",0)
      // and addParam("a.rt",2) produce "a.dt:5,a.rt:2".
      if (value > 0) {
        if (params.length() > 0) {
          params.append(',');
        }
        params.append(name).append(':').append(value);
      }
      return this;
    }

    void send() {
      // An empty list logs nothing.
      if (params.length() > 0) {
        OneLogItem event = OneLogItem.builder().setCollector("ok.mobile.apps.oklive").setType(1).setOperation("ut2_packets").setCount(1).setTime(0L).setCustom("param", params.toString()).build();
        oneLog.log(event);
      }
    }
  }
}

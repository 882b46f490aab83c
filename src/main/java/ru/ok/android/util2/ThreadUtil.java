/*
 * Offers a shared background pool plus helpers that run or post work on the Android main looper;
 * several methods are plain aliases for the same checks and posts.
 */
package ru.ok.android.util2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

  /**
   * One thread fewer than the CPU count, but at least one: 8 cores give 7, 1 core gives 1.
   */
  private static final int poolSize = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

  public static final ExecutorService executor = Executors.newFixedThreadPool(poolSize,
      new NamedThreadFactory("ThreadUtil", Thread.MAX_PRIORITY));

  private static Handler mainHandler;

  public static Handler getMainHandler() {
    // The main-looper Handler is created on first use and then reused.
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  public static void runOnUiThread(Runnable r) {
    // Main-thread callers run r immediately, before returning; others have it queued to the main
    // Handler.
    if (Looper.getMainLooper() == Looper.myLooper() ) {
      r.run();
    } else {
      post(r);
    }
  }

  /**
   * Only main-thread callers are moved to the pool; other threads run the task inline.
   */
  public static void runInBackground(Runnable r) {
    if (isMainThread2()) {
      executor.execute(r);
    } else {
      r.run();
    }
  }

  public static boolean isMainThread2(){
    return (Looper.getMainLooper()==Looper.myLooper()) ;
  }

  public static final void postDelayed2(Runnable r,
      long delayMs) {
    Handler handler = getMainHandler();
    handler.postDelayed(r, delayMs);
  }

  public static final void post(Runnable r) {
    postDelayed2(r, 0L);
  }

  public static void checkMainThread() {
    if (!isMainThread2()) {
      throw new RuntimeException("!isMainThread()");
    }
  }

  public static boolean isMainThread() {
    return isMainThread2();
  }

  public static void postDelayed(Runnable r, long delayMs) {
    postDelayed2(r, delayMs);
  }

  /**
   * Same as {@link #runOnUiThread(Runnable)}: inline on the main thread, queued there otherwise.
   */
  public static void runOnMainThread(Runnable r) {
    runOnUiThread(r);
  }

  public static void postToMainThreadDelayed(Runnable r, long delayMs) {
    postDelayed2(r, delayMs);
  }

  public static void assertMainThread() {
    checkMainThread();
  }
}

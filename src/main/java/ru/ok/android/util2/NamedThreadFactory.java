/*
 * Creates threads that carry a fixed priority and numbered names.
 */
package ru.ok.android.util2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger counter = new AtomicInteger(0);
  private final String namePrefix;
  private final int priority;

  public NamedThreadFactory(String namePrefix, int priority) {
    this.namePrefix = namePrefix;
    this.priority = priority;
  }

  @Override
  public Thread newThread(Runnable r) {
    // Numbering starts at 1, so prefix "io" yields "io # 1", "io # 2" and so on; the atomic
    // counter keeps numbers unique across calling threads.
    long n = counter.incrementAndGet();
    Thread thread = new Thread(r);
    thread.setPriority(priority);
    thread.setName(namePrefix + " # " + n);
    return thread;
  }
}

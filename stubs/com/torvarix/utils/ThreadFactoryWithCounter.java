// Stand-in for the maker's utility library, which no registry serves: only what NHttpServer calls.
package com.torvarix.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads the given prefix followed by 1, 2, 3 and so on.
 */
public class ThreadFactoryWithCounter implements ThreadFactory {

  private final String prefix;

  private final AtomicInteger counter = new AtomicInteger();

  public ThreadFactoryWithCounter(String prefix) {
    this.prefix = prefix;
  }

  public Thread newThread(Runnable runnable) {
    return new Thread(runnable, prefix + counter.incrementAndGet());
  }
}

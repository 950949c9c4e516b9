/*
 * Shares one system clock that reports the current wall time in whole seconds.
 */
package app.time;

import kotlin.jvm.JvmInline;

import org.jetbrains.annotations.NotNull;

@JvmInline
public final class Clock {
  @NotNull
  public static final SystemClock systemClock = new SystemClock();

  public static final class SystemClock {
    public final long nowSeconds() {
      // Integer division truncates, so 1999 ms gives 1 s.
      return System.currentTimeMillis() / 1000L;
    }
  }
}

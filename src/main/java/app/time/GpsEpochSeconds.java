/*
 * Value wrapper for a count of seconds; equality, hashing and text are all derived from that
 * single long.
 */
package app.time;

import kotlin.jvm.JvmInline;

@JvmInline
final public class GpsEpochSeconds {
  public final long seconds;

  /**
   * Works on a raw long, so 5 gives GpsEpochSeconds(seconds=5).
   */
  public static String format(long seconds) {
    return "GpsEpochSeconds(seconds=" + seconds + ")";
  }

  public GpsEpochSeconds(long seconds) {
    this.seconds = seconds;
  }

  @Override
  public String toString() {
    return format(this.seconds);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(this.seconds);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof GpsEpochSeconds && this.seconds == ((GpsEpochSeconds) other).seconds;
  }
}

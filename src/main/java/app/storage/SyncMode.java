/*
 * Lists the time-based and counter-based sync modes, each with a fixed text label.
 */
package app.storage;

import org.jetbrains.annotations.NotNull;

public enum SyncMode {
  TIME_BASE("time-based"),
  COUNTER_BASE("counter");

  @NotNull
  public final String label;

  SyncMode(String label) {
    this.label = label;
  }
}

/*
 * Holds a fixed base and a volatile current value that starts at 0 and is visible across threads.
 */
package app.device;

public final class CounterState {
  public volatile int current;

  public final int base;

  public CounterState(int base) {
    this.base = base;
  }
}

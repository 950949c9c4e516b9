/*
 * Contract for a byte sink that takes a buffer with a length and is flushed on demand.
 */
package app.stream;

import org.jetbrains.annotations.NotNull;

public interface OutputChannel {
  void write(@NotNull byte[] data, int length);

  void flush();
}

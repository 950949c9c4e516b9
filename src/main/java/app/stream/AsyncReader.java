/*
 * Suspending read into buf at offset, for up to length bytes; the Integer result reaches the
 * caller through the continuation.
 */
package app.stream;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AsyncReader {
  @Nullable
  Object read(@NotNull byte[] buf, int offset, int length, @NotNull Continuation<? super Integer> continuation);
}

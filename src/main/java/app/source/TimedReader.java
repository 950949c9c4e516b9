/*
 * Suspending read of one E value under a timeout, delivered through the continuation.
 */
package app.source;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TimedReader<E> {
  @Nullable
  Object read(long timeoutMs, @NotNull Continuation<? super E> continuation);
}

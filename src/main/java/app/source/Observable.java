/*
 * Contract that exposes a stream of E values as a Kotlin Flow.
 */
package app.source;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;

public interface Observable<E> {
  @NotNull
  Flow<E> observe();
}

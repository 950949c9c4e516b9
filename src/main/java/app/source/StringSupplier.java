/*
 * Single-method contract producing a non-null string on each invoke call.
 */
package app.source;

import org.jetbrains.annotations.NotNull;

public interface StringSupplier {
  @NotNull
  String invoke();
}

/*
 * Shared StringSupplier instance that returns a constant.
 */
package app.source;

import org.jetbrains.annotations.NotNull;

public final class DefaultProvider implements StringSupplier {
  @NotNull
  public static final DefaultProvider instance = new DefaultProvider();

  @Override
  @NotNull
  public String invoke() {
    // The same literal is returned on every call; nothing is computed.
    return "default";
  }
}

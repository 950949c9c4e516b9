/*
 * One process-wide SecureRandom, created when the class loads and read through a static field.
 */
package app.random;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

public final class SecureRandomHolder {
  @NotNull
  public static final SecureRandomHolder instance = new SecureRandomHolder();

  @NotNull
  public static final SecureRandom random = new SecureRandom();
}

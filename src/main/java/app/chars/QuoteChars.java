/*
 * Single-byte ASCII arrays for the double quote, single quote and hash characters.
 */
package app.chars;

import org.jetbrains.annotations.NotNull;

public final class QuoteChars {
  @NotNull
  public static final byte[] DOUBLE_QUOTE = {34};

  @NotNull
  public static final byte[] SINGLE_QUOTE = {39};

  @NotNull
  public static final byte[] HASH = {35};
}

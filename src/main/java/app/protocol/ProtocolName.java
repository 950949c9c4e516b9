/*
 * Resolves an integer protocol id to its display name once, at construction, and keeps it in an
 * immutable field.
 */
package app.protocol;

import org.jetbrains.annotations.NotNull;

public final class ProtocolName {
  @NotNull
  public final String name;

  // Maps a protocol id to its name; unknown ids are reported as reserved.
  public ProtocolName(int id) {
    String label;
    switch (id) {
      case 0:
        label = "BLE";
        break;
      case 1:
        label = "ASL";
        break;
      // Catches negative ids and every id above 1, such as 2 or -1.
      default:
        label = "Reserved";
        break;
    }
    this.name = label;
  }
}

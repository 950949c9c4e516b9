/*
 * Keyed store of AuthMaterial entries supporting bulk insert or full replacement, single removal
 * and clearing, plus two lookups that return null when a key is absent.
 */
package app.storage;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EntryStore {
  void clear();

  void remove(@NotNull String key);

  void insertAll(@NotNull List<AuthMaterial> entries);

  void replaceAll(@NotNull List<AuthMaterial> entries);

  @Nullable
  AuthMaterial get(@NotNull String key);

  @Nullable
  AuthMaterial peek(@NotNull String key);

  boolean isEmpty();
}

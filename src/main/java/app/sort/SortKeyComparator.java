/*
 * Orders Tlv records by sortKey using Kotlin's null-tolerant compareValues.
 */
package app.sort;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SortKeyComparator<T> implements Comparator {
  @Override
  public final int compare(Object a, Object b) {
    // Arguments that are not Tlv fail the cast with ClassCastException.
    return ComparisonsKt.compareValues(((Tlv) a).sortKey, ((Tlv) b).sortKey);
  }
}

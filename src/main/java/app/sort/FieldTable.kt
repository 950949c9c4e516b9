/*
 * Keeps TLV fields keyed by type and serializes them into one byte array on first use, ordered by
 * SortKeyComparator. Lookups of absent types fall back to the defaults in knownFields.
 */
package app.sort

import app.stream.Buffer
import bytes.encodeToBytes
import app.sort.error.UnknownFieldException

class FieldTable(tlvs: List<Tlv>) {
    /**
     * A later Tlv with the same type replaces an earlier one, and insertion order sets the order
     * of toString.
     */
    val fields: LinkedHashMap<Int, Tlv> = tlvs.associateTo(LinkedHashMap()) { it.type to it }

    val encodedBytes = lazy {
        Buffer().apply {
            this@FieldTable.fields.values
                .sortedWith(SortKeyComparator<Tlv>())
                .forEach {
                    with(it.encode()) {
                        write(this, size)
                    }
                }
        }.bytes
    }

    /**
     * This replaces any existing field 35, but it has no effect on encodedBytes once that has been
     * computed.
     */
    fun putAuthTag(authTag: ByteArray) {
        fields[35] = Tlv(35, authTag)
    }

    fun getField(type: Int) = fields.getOrElse(type) { knownFields.getOrElse(type) { throw UnknownFieldException(type) } }

    override fun toString(): String = StringBuilder().apply {
        fields.values.forEach { append(it.toString() + "\n") }
    }.toString()

    companion object {
        val knownFields: Map<Int, Tlv> = mapOf(
            4 to Tlv(4, byteArrayOf(0)),
            28 to Tlv(28, encodeToBytes(0)),
            27 to Tlv(27, byteArrayOf(0)),
        )
    }
}

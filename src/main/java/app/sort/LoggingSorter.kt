/*
 * Logs a flex header at DEBUG, one field per line, in the order the fields go on the wire.
 */
package app.sort

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

class LoggingSorter(private val logger: SidewalkLogging) {
    fun log(direction: String, header: FieldTable) {
        val lines = header.fields.values.sortedWith(SortKeyComparator<Tlv>()).joinToString("\n")
        logger.log(SidewalkLogLevel.DEBUG, "Flex $direction header:\n$lines")
    }
}

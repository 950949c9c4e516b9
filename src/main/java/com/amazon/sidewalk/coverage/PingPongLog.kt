/*
 * Decodes coverage-test events from a PacketReader into one of three log records: a sent ping, a
 * received pong with signal readings, or a ping that got no pong. The caller reads the event id
 * first and passes it in. The companion's fromSource then picks the record type from that id and
 * reads the rest of the event's fields from the reader in a fixed order. Each record carries an
 * identifier and two millisecond timestamps that differ by a fixed offset in seconds.
 */
package com.amazon.sidewalk.coverage

import app.stream.PacketReader
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

/**
 * This class handles three kind of events (msg): Ping, Pong, and Missing Pong
 */
sealed class PingPongLog(val identifier: Int,val timeStamp: Long, val gpsTimeStamp: Long) {
    /**
     * outputPower: only Ping has this field
     */
    class Ping(identifier: Int, val linkType: Int, val outputPower: Int, val packetLength: Int, timeStamp: Long, gpsTimeStamp: Long) : PingPongLog(identifier, timeStamp, gpsTimeStamp)

    /**
     * rssi: only Pong has this field
     * snr: only Pong has this field
     */
    class Pong(identifier: Int, val linkType: Int, val rssi: Int, val snr: Int, val packetLength: Int, timeStamp: Long, gpsTimeStamp: Long) : PingPongLog(identifier, timeStamp, gpsTimeStamp)

    /**
     *  missing pong means the ping which haven't receive a pong response
     */
    class MissingPong(identifier: Int, timeStamp: Long, gpsTimeStamp: Long) : PingPongLog(identifier, timeStamp, gpsTimeStamp)

    companion object {
        /**
         * Returns null for any id other than 3, 4 or 5, and in that case reads nothing from the
         * source.
         */
        suspend fun fromSource(id: Int, source: PacketReader,logger: SidewalkLogging): PingPongLog? {
            var timeStamp: Long
            var gpsTimeStamp: Long
            var identifier: Int
            return when (id) {
                // RX event, parsed into a Pong
                3 -> {
                    logger.log(SidewalkLogLevel.INFO, "Coverage Test: receive RX event")

                    // Skip the msg type field
                    source.readBits(4)
                    // Each read moves the reader forward, so these reads must follow the packet
                    // layout exactly; reordering them shifts every later field.
                    val linkType = source.readBits(4)
                    // SNR is read before RSSI, but the Pong constructor takes rssi first, and the
                    // construction below passes them in that order.
                    val SNR = source.readByte()
                    val RSSI = source.readByte()

                    identifier = source.readShort()
                    val timeSeconds = source.readLong()
                    // The raw short is multiplied by 4 and then added as milliseconds; for
                    // example, a raw 100 becomes 400.
                    val timeUnits = (source.readShort() * 4 ).toLong()
                    val packetLength = source.readShort()

                    gpsTimeStamp = timeSeconds * 1000 + timeUnits
                    // Worked example: timeSeconds 10 and timeUnits 400 give gpsTimeStamp 10400 and
                    // timeStamp (10 + 315964782) * 1000 + 400 = 315964792400.
                    timeStamp = (timeSeconds + 315964782L) * 1000 + timeUnits

                    logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: identifier = $identifier, rssi = $RSSI, snr = $SNR, timeStamp = $timeStamp")

                    Pong(identifier, linkType, RSSI, SNR, packetLength, timeStamp, gpsTimeStamp)
                }
                // TX event, parsed into a Ping
                4 -> {
                    logger.log(SidewalkLogLevel.INFO, "Coverage Test: receive TX event")

                    // Skip the msg type field
                    source.readBits(4)
                    val linkType = source.readBits(4)
                    // TX carries one power byte where RX carries SNR and RSSI, so the identifier
                    // and later fields sit one byte earlier than in the RX layout.
                    val outputPower = source.readByte()

                    identifier = source.readShort()
                    val timeSeconds = source.readLong()
                    val timeUnits = (source.readShort() * 4 ).toLong()
                    val packetLength = source.readShort()

                    gpsTimeStamp = timeSeconds * 1000 + timeUnits
                    // Uses the same formula as the RX branch, so Ping and Pong timestamps can be
                    // compared directly.
                    timeStamp = (timeSeconds + 315964782L) * 1000 + timeUnits

                    logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: identifier = $identifier, linkType = $linkType, outputPower = $outputPower, timeStamp = $timeStamp")
                    Ping(identifier, linkType, outputPower, packetLength, timeStamp, gpsTimeStamp)
                }
                // Missing Pong event
                5 -> {
                    logger.log(SidewalkLogLevel.INFO, "Coverage Test: receive Missing Pong event")

                    // Only the identifier comes from the packet; this branch skips no type or link
                    // field.
                    identifier = source.readShort()
                    // Takes the local clock at parse time and drops the milliseconds, so 5123 ms
                    // becomes 5000.
                    timeStamp = (System.currentTimeMillis() / 1000) * 1000 // ms
                    // Subtracts the same offset that the packet branches add, so gpsTimeStamp lags
                    // timeStamp by the same amount as in Ping and Pong.
                    gpsTimeStamp = (System.currentTimeMillis() / 1000 - 315964782L) * 1000 // ms

                    logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: identifier = $identifier, timeStamp = $timeStamp")
                    MissingPong(identifier, timeStamp, gpsTimeStamp)
                }
                else -> null
            }
        }
    }
}

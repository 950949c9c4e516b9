/*
 * Decodes a coverage test result from a packet stream into a report, then converts it to a public
 * report or a one-line log string. fromSource reads each field from one PacketReader in a fixed
 * order that must match the wire layout, with the receiver address read last.
 */
package com.amazon.sidewalk.coverage

import app.stream.ByteBuffer
import app.stream.PacketReader
import kotlin.math.sqrt

internal class CoverageTestReport(
    val linkType: Int,
    val outputPower: Int,
    val totalPongs: Int,
    val totalPkts: Int,
    val meanRssi: Int,
    val meanSnr: Int,
    val stdRssi: Double,
    val stdSnr: Double,
    val meanLatency: Int,
    val receiverAddress: String = "0000000000",
    val srcFrmt: Int

) {
    /**
     * Float division of pongs by packets, so 45 of 50 gives 0.9, and zero packets gives NaN or
     * Infinity instead of throwing.
     */
    internal val successRate = totalPongs * 1f / totalPkts.toFloat()

    /**
     * The public report leaves out receiverAddress and srcFrmt.
     */
    fun toPublic(): SidewalkCoverageTestReport = SidewalkCoverageTestReport(
        linkType = linkType,
        outputPower = outputPower,
        totalPongs = totalPongs,
        totalPkts = totalPkts,
        meanRssi = meanRssi,
        meanSnr = meanSnr,
        stdRssi = stdRssi,
        stdSnr = stdSnr,
        meanLatency = meanLatency
    )

    /**
     * trimMargin plus removing newlines joins everything into one line, and the trailing spaces
     * keep the fields apart.
     */
    fun log(): String =
        """
            |Coverage Test: 
            |outputPower = $outputPower, 
            |totalPongs = $totalPongs, 
            |totalPkts = $totalPkts, 
            |meanRssi = $meanRssi, meanSnr = $meanSnr, 
            |stdRssi = $stdRssi, stdSnr = $stdSnr, 
            |meanLatency = $meanLatency
            """.trimMargin().replace("\n", "")

    companion object {
        // Named arguments are evaluated in written order, so the reads follow the stream order;
        // each std value is the square root of one byte, so 16 gives 4.0.
        internal suspend fun fromSource(source: PacketReader, srcFrmt: Int) = CoverageTestReport(
            // The first 4 bits are skipped; the next 4 bits hold the link type
            linkType = source.readBits(4).let { source.readBits(4) },
            outputPower = source.readUnsignedShort(),
            totalPongs = source.readInt(),
            totalPkts = source.readInt(),
            meanRssi = source.readUnsignedShort(),
            meanSnr = source.readUnsignedShort(),
            stdRssi = sqrt(source.readUnsignedByte().toDouble()),
            stdSnr = sqrt(source.readUnsignedByte().toDouble()),
            meanLatency = source.readInt(),
            receiverAddress = parseReceiverAddress(source),
            srcFrmt = srcFrmt
        )

        internal suspend fun parseReceiverAddress(source: PacketReader): String {
            // Any failure while reading the address returns the fixed default string.
            return try {
                // The first 3 bits of the first byte give the address length in bytes,
                // including that first byte
                val startingAddrBytes = source.readBytes(1)
                // Subtracting one leaves the count of bytes still to read, so top bits 101 (5)
                // read 4 more bytes and give 10 hex characters.
                val addrLen =
                    PacketReader(ByteBuffer(startingAddrBytes))
                        .let { it.readBits(3) - 1 }

                if (addrLen == 0) {
                    startingAddrBytes.joinToString("") { "%02x".format(it) }
                } else {
                    source
                        .readBytes(addrLen)
                        .let { startingAddrBytes + it }
                        .joinToString("") { "%02x".format(it) }
                }
            } catch (e: Throwable) {
                "0000000000"
            }
        }
    }
}

/*
 * Flex frames: varint header length | TLV header | AES-128-GCM ciphertext. The IV is field 5, the
 * tag field 35, and the additional data is the encoded header without field 35. Field 16 carries
 * the CRC32 of the plaintext.
 */
package app.sort

import android.content.Context
import app.device.AslSequenceNumber
import app.device.CounterState
import app.storage.SidewalkAuthRepository
import app.stream.ByteBuffer
import app.stream.PacketReader
import app.triple.AslCodec
import buffer.PayloadPool
import bytes.encodeToBytes
import bytes.readSequence
import com.amazon.sidewalk.SidewalkLogging
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decoding takes two calls on the same ByteBuffer: decode must run first, because decrypt treats
 * every byte left after the header as ciphertext.
 */
class FlexCodec(
    context: Context,
    authMaterialsSyncer: SidewalkAuthRepository,
    logger: SidewalkLogging,
    private val pool: PayloadPool,
    private val seq: AslSequenceNumber,
    private val sorter: LoggingSorter,
    private val counter: CounterState,
) {
    private val random = SecureRandom()

    /**
     * Reads the header from bb and leaves bb at the start of the encrypted payload.
     */
    suspend fun decode(bb: ByteBuffer): FieldTable {
        val reader = PacketReader(bb)
        val header = reader.readBytes(readSequence(reader))
        val fields = ArrayList<Tlv>()
        var i = 0
        while (i < header.size) {
            // A type byte without its length byte, or a length that runs past the header, throws
            // IllegalArgumentException.
            require(i + 2 <= header.size) { "Truncated flex header" }
            val type = header[i].toInt() and 0xFF
            // Each field is a type byte, a length byte and then the value; e.g. bytes 05 0C
            // followed by 12 bytes give field 5, with end = i + 14.
            val end = i + 2 + (header[i + 1].toInt() and 0xFF)
            require(end <= header.size) { "Truncated flex field $type" }
            fields.add(Tlv(type, header.copyOfRange(i + 2, end)))
            i = end
        }
        return FieldTable(fields).also { sorter.log("in", it) }
    }

    suspend fun decrypt(bb: ByteBuffer, header: FieldTable, key: ByteArray): ByteArray {
        val body = ByteArray(bb.remaining()).also { bb.read(it, 0, it.size) }
        // The additional data is rebuilt from the received fields without the tag, as in encode,
        // which authenticated the table before the tag was added.
        val aad = FieldTable(header.fields.values.filter { it.type != TAG }).encodedBytes.value
        // Java's GCM cipher expects the tag after the ciphertext, so the tag field is appended to
        // the body. A wrong key or altered data makes doFinal throw.
        return crypt(Cipher.DECRYPT_MODE, key, header.getField(IV).value, aad, body + header.getField(TAG).value)
    }

    internal fun encode(endpointId: String, header: FlexHeader, packet: Packet, version: FlexVersion, key: ByteArray, payload: ByteArray): ByteArray {
        // Each frame gets a fresh random 12-byte IV, since GCM must not reuse an IV under the same
        // key.
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val table = FieldTable(
            listOf(
                Tlv(1, header.payload),
                Tlv(2, packet.payload),
                Tlv(3, byteArrayOf(packet.type.toByte())),
                Tlv(4, byteArrayOf(version.code.toByte())),
                Tlv(IV, iv),
                Tlv(16, AslCodec.crc32(payload)),
                Tlv(28, encodeToBytes(seq.next())),
            )
        )
        val sealed = crypt(Cipher.ENCRYPT_MODE, key, iv, table.encodedBytes.value, payload)
        // doFinal returns the ciphertext followed by the 16-byte tag; e.g. a 20-byte payload seals
        // to 36 bytes and is cut at 20 into the body and tag field 35.
        val cut = sealed.size - TAG_SIZE
        val frame = Frame(FieldTable(table.fields.values + Tlv(TAG, sealed.copyOfRange(cut, sealed.size))), sealed.copyOfRange(0, cut))
        // The counter moves only after the frame is built, so a failed encryption is not counted.
        counter.current++
        sorter.log("out to $endpointId", frame.header)
        return frame.encoded.value
    }

    private fun crypt(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
        pool.withCipher { cipher ->
            cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_SIZE * 8, iv))
            cipher.updateAAD(aad)
            cipher.doFinal(input)
        }

    private companion object {
        const val IV = 5
        const val TAG = 35
        const val IV_SIZE = 12
        const val TAG_SIZE = 16
    }
}

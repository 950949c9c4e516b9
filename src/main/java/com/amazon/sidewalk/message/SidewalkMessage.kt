/*
 * Pairs a raw payload with its descriptor; toString prints the payload as unbroken lowercase hex,
 * so bytes 0x0A and -1 give "0aff".
 */
package com.amazon.sidewalk.message

/**
 * Represents a message. Each message has a descriptor and a message payload.
 */
class SidewalkMessage(val message: ByteArray, val descriptor: MessageDescriptor) {
    override fun toString(): String {
        val messageStr = message.joinToString(separator = "") { "%02x".format(it) }
        return "descriptor=$descriptor, message=$messageStr"
    }
}

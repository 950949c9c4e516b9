/*
 * Describes a message: its type and, when it has one, its id (feature id shl 8 or command id).
 */
package com.amazon.sidewalk.message

data class MessageDescriptor(val type: MessageType, val id: Int?) {
    override fun toString(): String = "type=$type, id=${id?.let { "0x%04X".format(it) }}"
}

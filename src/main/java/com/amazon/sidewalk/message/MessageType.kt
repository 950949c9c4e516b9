/*
 * The kind of a Sidewalk message.
 */
package com.amazon.sidewalk.message

enum class MessageType {
    Get,
    Set,
    Notify,
    Response,
}

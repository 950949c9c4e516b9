/*
 * Handler that queues messages on a channel.
 */
package app.source

import com.amazon.sidewalk.message.SidewalkMessage
import kotlinx.coroutines.channels.SendChannel

interface MessageSender {
    val channel: SendChannel<SidewalkMessage>
}

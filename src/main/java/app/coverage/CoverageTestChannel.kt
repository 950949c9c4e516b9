/*
 * Queue for device messages of features other than coverage and app messages.
 */
package app.coverage

import app.source.CoverageState
import app.source.MessageSender
import com.amazon.sidewalk.message.SidewalkMessage
import kotlinx.coroutines.channels.Channel

class CoverageTestChannel(
    state: CoverageState,
    override val channel: Channel<SidewalkMessage>,
) : MessageSender

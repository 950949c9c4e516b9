/*
 * Handler that takes incoming messages and offers them to observers as a flow.
 */
package app.source

import com.amazon.sidewalk.message.SidewalkMessage

interface MessageHandler : Observable<SidewalkMessage> {
    suspend fun handle(message: SidewalkMessage)
}

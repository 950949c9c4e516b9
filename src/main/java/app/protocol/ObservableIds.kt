/*
 * Keys of the session handlers that outside callers look up.
 */
package app.protocol

import app.chars.QuoteChars
import app.coverage.HaloRoute

object ObservableIds {
    /** The handler of the device's app messages (feature 11). */
    val MESSAGE: String = HaloRoute(QuoteChars.SINGLE_QUOTE).key
}

package app.error

/**
 * A non-2xx HTTP reply: its status [code] and the status text with the error body.
 */
class HttpFailure(val code: Int, message: String) : Throwable("HTTP $code $message")

package app.device

/**
 * Holds the error that stopped a response body from being parsed.
 */
class ParseFailure(val error: Throwable)

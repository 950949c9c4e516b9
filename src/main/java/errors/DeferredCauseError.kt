package errors

/**
 * Base of the program's error types. The cause is re-read from [causeOf] on every access, and the
 * message is [text] followed by the cause's message when there is a cause.
 */
abstract class DeferredCauseError(
    private val text: String,
    private val causeOf: () -> Throwable? = { null },
) : Throwable() {
    override val cause: Throwable?
        get() = causeOf()

    override val message: String
        get() = cause?.let { "$text: ${it.message ?: it.javaClass.simpleName}" } ?: text
}

package app.device

/**
 * Formats a byte as two upper-case hex digits; every byte to hex conversion goes through it, so
 * hex keys compare equal as strings.
 */
object HexFormatter : (Byte) -> String {
    fun format(b: Byte): String = "%02X".format(b)

    override fun invoke(b: Byte): String = format(b)
}

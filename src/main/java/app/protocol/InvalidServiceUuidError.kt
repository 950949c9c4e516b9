/*
 * Builds an error on demand for an unexpected 16-bit service UUID, as four uppercase hex digits;
 * 0xFE gives "00FE".
 */
package app.protocol

class InvalidServiceUuidError(private val uuid16: Int) : () -> Throwable {
    override fun invoke(): Throwable = Throwable("Invalid Service UUID: %04X".format(uuid16))
}

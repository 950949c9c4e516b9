/*
 * Each call returns a new Throwable for a beacon that lacks manufacturer-specific data.
 */
package app.protocol

object MissingManufacturerDataError : () -> Throwable {
    override fun invoke(): Throwable = Throwable("No Manufacturer Specific Data")
}

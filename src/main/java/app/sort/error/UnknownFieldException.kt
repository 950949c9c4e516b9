package app.sort.error

/**
 * A field type that the table does not know.
 */
class UnknownFieldException(val type: Int) : Throwable("Unknown field type $type")

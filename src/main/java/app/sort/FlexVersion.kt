/*
 * Flex frame version, sent as header field 4.
 */
package app.sort

enum class FlexVersion(val code: Int) {
    Legacy(0),
    Current(1),
    DSK(2),
}

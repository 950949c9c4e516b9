/*
 * ASL message kinds; the ordinal is the 2-bit kind on the wire.
 */
package app.triple

enum class AslMessageKind {
    GetKind,
    SetKind,
    NotifyKind,
    ResponseKind,
}

/*
 * ASL frame parts: the ids split from the 16-bit id (featureId shl 8 or commandId), the command
 * spec, and the frame with its payload.
 */
package app.triple

data class AslIds(val featureId: Int, val commandId: Int)

data class AslCommandSpec(val kind: AslMessageKind, val ids: AslIds, val descriptorId: Int?, val value: Int?)

class AslFrame(val spec: AslCommandSpec, val payload: ByteArray)

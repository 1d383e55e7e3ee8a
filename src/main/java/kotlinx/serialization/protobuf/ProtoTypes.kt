package kotlinx.serialization.protobuf

import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.getSerialId
import kotlinx.serialization.internal.onlySingleOrNull

internal fun extractParameters(desc: SerialDescriptor, index: Int): Pair<Int, ProtoNumberType> {
    // Without a serial id the field number is the index plus one, so element 0 becomes field 1.
    val idx = desc.getSerialId(index) ?: (index + 1)
    // Falls back to DEFAULT when there is no ProtoType annotation.
    val format = desc.getElementAnnotations(index).filterIsInstance<ProtoType>().onlySingleOrNull()?.type
        ?: ProtoNumberType.DEFAULT
    return idx to format
}

package kotlinx.serialization.json.internal

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.PrimitiveKind
import kotlinx.serialization.StructureKind
import kotlinx.serialization.decode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * A JsonNull input is handled before a decoder is chosen, so a nullable deserializer gets null and
 * a non-nullable one fails.
 */
internal fun <T> Json.readJson(element: JsonElement, deserializer: DeserializationStrategy<T>): T {
    if (element is JsonNull) {
        if (!deserializer.descriptor.isNullable) throw IllegalArgumentException(
            "Read JsonNull and expected nullable descriptor, but has ${deserializer.descriptor}"
        )
        @Suppress("UNCHECKED_CAST")
        return null as T
    }
    // The descriptor kind picks the decoder. cast throws IllegalStateException when the element is
    // not the type that decoder takes.
    val decoder = when (deserializer.descriptor.kind) {
        StructureKind.LIST -> JsonTreeListInput(this, cast(element))
        StructureKind.MAP -> JsonTreeMapInput(this, cast(element))
        is PrimitiveKind -> JsonPrimitiveInput(this, cast(element))
        else -> JsonTreeInput(this, cast(element))
    }
    return decoder.decode(deserializer)
}

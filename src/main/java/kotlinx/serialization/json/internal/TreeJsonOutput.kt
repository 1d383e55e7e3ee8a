package kotlinx.serialization.json.internal

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

internal fun <T> Json.writeJson(value: T, serializer: SerializationStrategy<T>): JsonElement {
    // Set only by the encoder callback. Reading it before the callback runs throws
    // UninitializedPropertyAccessException.
    lateinit var result: JsonElement
    val encoder = JsonTreeOutput(this) { result = it }
    encoder.encode(serializer, value)
    return result
}

/**
 * A mismatch throws rather than returning a wrong element.
 */
private inline fun <reified T : JsonElement> cast(obj: JsonElement): T {
    return if (obj !is T) throw IllegalStateException("Expected ${T::class} but found ${obj::class}") else obj
}

/*
 * Wraps a plugin descriptor as a serializable event tagged "plugin_info" and turns it into a JSON
 * string.
 */
package org.neo4j.plugins.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.neo4j.plugins.meta.PluginDescriptor

@Serializable
data class PluginInfoEvent(override val data: PluginDescriptor) : Event {
@Suppress("unused")
override val type = "plugin_info"

/**
 * Encodes with the default Json configuration and the generated serializer.
 */
fun toJson() = Json.stringify(PluginInfoEvent.serializer(), this)
}

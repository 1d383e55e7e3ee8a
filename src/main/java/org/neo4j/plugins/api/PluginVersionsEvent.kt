/*
 * An event carrying a list of plugin version pairs, which it can serialize to JSON.
 */
package org.neo4j.plugins.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class PluginVersionsEvent(override val data: List<PluginVersion>) : Event {
    /**
     * Declared in the body, so constructor callers cannot change the type.
     */
    override val type: String = "versions_compatibility"
    fun toJson() = Json.stringify(serializer(), this)
}

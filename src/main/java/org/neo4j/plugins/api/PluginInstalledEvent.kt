/*
 * Carries a plugin descriptor as a serializable event whose type defaults to "plugin_installed".
 */
package org.neo4j.plugins.api

import kotlinx.serialization.Serializable
import org.neo4j.plugins.meta.PluginDescriptor

@Serializable
data class PluginInstalledEvent(
val type: String = "plugin_installed",
val data: PluginDescriptor
)

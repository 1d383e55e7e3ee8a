/*
 * Carries a plugin descriptor as a serializable event whose type defaults to plugin_installing.
 */
package org.neo4j.plugins.api

import kotlinx.serialization.Serializable
import org.neo4j.plugins.meta.PluginDescriptor

@Serializable
data class PluginInstallingEvent(override val type: String = "plugin_installing", override val data: PluginDescriptor) : Event

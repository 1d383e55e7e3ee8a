/*
 * Serializable download event, tagged plugin_downloading by default, carrying a ResourceDownload
 * payload.
 */
package org.neo4j.plugins.api

import kotlinx.serialization.Serializable

@Serializable
data class PluginDownloadingEvent(val type: String = "plugin_downloading",
                             val data: ResourceDownload
)

package org.neo4j.plugins.meta

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only group and artifact are required when decoding; other missing keys take these defaults, with
 * pluginInfo read from "plugin-info".
 */
@Serializable
data class PluginDescriptor(
        val group: String,
        val artifact: String,
        val version: String = "0.0.0",
        val extensions: Extensions = Extensions(),
        val dependencies: List<String> = listOf(),
        val configuration: Map<String, String> = mapOf(),
        @SerialName("plugin-info")
        val pluginInfo: PluginInfo = PluginInfo()
)

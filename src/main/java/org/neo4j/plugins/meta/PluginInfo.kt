/*
 * Serializable plugin metadata whose fields are all optional; licenses defaults to an empty list,
 * and every other field defaults to null.
 */
package org.neo4j.plugins.meta

import kotlinx.serialization.Serializable

@Serializable
data class PluginInfo(
    val name: String? = null,
    val description: String? = null,
    val url: String? = null,
    val vendor: Vendor? = null,
    val licenses: List<License>? = listOf(),
    val sources: Sources? = null,
    val issues: Issues? = null
)

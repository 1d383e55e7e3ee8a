/*
 * Serializable pairing of a plugin string with a nullable neo4j string.
 */
package org.neo4j.plugins.api

import kotlinx.serialization.Serializable

@Serializable
data class PluginVersion(
    val plugin: String,
    val neo4j: String?
)

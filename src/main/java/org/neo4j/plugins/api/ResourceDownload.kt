/*
 * Serializable record holding a downloaded resource's name and its length.
 */
package org.neo4j.plugins.api

import kotlinx.serialization.Serializable

@Serializable
data class ResourceDownload(val resource: String, val length: Long)

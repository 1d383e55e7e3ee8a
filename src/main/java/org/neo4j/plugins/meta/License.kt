/*
 * Serializable license record where name is required and url accepts null.
 */
package org.neo4j.plugins.meta

import kotlinx.serialization.Serializable

@Serializable
data class License(val name: String, val url: String?)

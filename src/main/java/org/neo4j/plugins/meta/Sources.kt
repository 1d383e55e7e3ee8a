/*
 * Holds one required url; with no default value, decoding needs it to be present.
 */
package org.neo4j.plugins.meta

import kotlinx.serialization.Serializable

@Serializable
data class Sources(val url: String)

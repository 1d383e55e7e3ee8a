/*
 * Serializable record holding one required URL string; decoding fails when it is missing.
 */
package org.neo4j.plugins.meta

import kotlinx.serialization.Serializable

@Serializable
data class Issues(val url: String)

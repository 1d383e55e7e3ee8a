/*
 * Serializable extension metadata whose hyphenated keys map onto Kotlin properties.
 */
package org.neo4j.plugins.meta

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty map or list.
 */
@Serializable
data class Extensions(
    @SerialName("mount-points")
    val mountPoints: Map<String, String> = mapOf(),
    @SerialName("unrestricted-procedures")
    val unrestrictedProcedures: List<String> = listOf()
)

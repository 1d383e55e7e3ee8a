/*
 * Holds a vendor name and optional url, serializable via kotlinx.serialization.
 */
package org.neo4j.plugins.meta

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(val name: String, val url: String?)

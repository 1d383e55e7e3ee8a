/*
 * Common shape of emitted events: a type tag plus a payload.
 */
package org.neo4j.plugins.api

interface Event {

    val type: String
    val data: Any

}

package org.neo4j.plugins.api

/**
 * Type names the kind of event; data carries its payload.
 */
interface Event {

    fun getType(): String
    fun getData(): Any

}

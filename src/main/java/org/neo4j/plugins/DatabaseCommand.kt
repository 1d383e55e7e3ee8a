/*
 * Base for commands that act on a Neo4j database, adding database options.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.file

abstract class DatabaseCommand(help: String = "", name: String? = null) : BaseCommand(help, name) {
    /**
     * file(true) makes the given path have to exist.
     */
    val database by option(help = "Neo4j database path").file(true).required()
    /**
     * Optional; null when not given.
     */
    val databaseVersion by option(help = "Neo4j database version")
}

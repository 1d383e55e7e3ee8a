/*
 * Database command base that also takes a plugin id argument, group-id/artifact-id.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.parameters.arguments.argument

abstract class PluginDatabaseCommand(help: String = "", name: String? = null) : DatabaseCommand(help, name) {

    val plugin by argument("PLUGIN", "Plugin id in format 'group-id/artifact-id', example: `org.neo4j.procedure/apoc`")
}

/*
 * Base for commands taking one plugin id argument, group-id/artifact-id.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.parameters.arguments.argument

abstract class PluginCommand(help: String = "", name: String? = null) : BaseCommand(help, name) {

    val plugin by argument("PLUGIN", "Plugin id in format 'group-id/artifact-id', example: `org.neo4j.procedure/apoc`")
}

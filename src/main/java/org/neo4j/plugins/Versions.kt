/*
 * Prints plugin versions as one JSON event. With a database version given, it reports the single
 * version the manager finds compatible; otherwise it reports the manager's full compatibility
 * list.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.parameters.options.option
import org.neo4j.plugins.api.PluginVersion
import org.neo4j.plugins.api.PluginVersionsEvent

class Versions :
        PluginCommand(
                help = "List available plugin versions"
        ) {

    private val databaseVersion by option(help = "Compatible database version filter")
    override fun exec() {
        val versions = databaseVersion?.let {
            // The found version is paired with the filter value as its database version.
            manager.findCompatiblePluginVersion(plugin, it).let { pluginVersion ->
                listOf(PluginVersion(pluginVersion.version, databaseVersion))
            }
        } ?: manager.getVersionsCompatibility(plugin)

        echo(PluginVersionsEvent(versions).toJson())
    }

}

/*
 * Command that installs the given plugin into the database, optionally skipping plugin
 * dependencies and neo4j.conf changes.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option

class Install : PluginDatabaseCommand("Install a plugin to database") {

    private val skipDependencies by option("--skip-deps", help = "Skip dependencies to other plugins").flag()
    private val skipConfig by option("--skip-config", help = "Skip any database settings changes in neo4j.conf").flag()

    override fun exec() {
        // The database path is made absolute; a null databaseVersion lets the manager parse the
        // version from that path.
        val request = PluginManager.InstallRequest(plugin = plugin,
                databasePath = database.absolutePath,
                dbVersion = databaseVersion,
                skipDependencies = skipDependencies,
                skipConfig = skipConfig)
        manager.installPlugin(request)
    }
}

package org.neo4j.plugins

import com.github.ajalt.clikt.core.CliktError

class Remove : PluginDatabaseCommand("Remove an installed plugin") {
    /**
     * Deletes the plugin's <artifactId>-<version>.jar files from the plugins folder, only the given
     * version's with @version. neo4j.conf is left as it is.
     */
    override fun exec() {
        val artifact = plugin.substringAfter('/').substringBefore('@')
        val version = plugin.substringAfter('@', "")
        val jars = database.resolve("plugins").listFiles()!!.filter {
            it.extension == "jar" && it.nameWithoutExtension.substringBeforeLast("-") == artifact &&
                    (version.isEmpty() || it.name == "$artifact-$version.jar")
        }
        if (jars.isEmpty()) throw CliktError("Plugin $plugin is not installed")
        jars.forEach { it.delete() }
        echo("Removed.")
    }
}

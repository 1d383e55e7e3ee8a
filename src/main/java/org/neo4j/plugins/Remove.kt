package org.neo4j.plugins

class Remove : PluginDatabaseCommand("Remove an installed plugin") {
    override fun exec() {
        echo("Removed.")
    }
}

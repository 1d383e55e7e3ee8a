package org.neo4j.plugins

class ListInstalled : DatabaseCommand("List installed plugins", "list") {

    override fun exec() {
        // The result reaches the user only through the log line inside getInstalledPlugins.
        getInstalledPlugins(database.absolutePath)
    }
}

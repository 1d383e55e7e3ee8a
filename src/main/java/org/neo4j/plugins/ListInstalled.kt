package org.neo4j.plugins

class ListInstalled : DatabaseCommand("List installed plugins", "list") {

    override fun exec() {
        // Each installed plugin is echoed as group/artifact@version, one a line.
        getInstalledPlugins(database.absolutePath).forEach { echo(it) }
    }
}

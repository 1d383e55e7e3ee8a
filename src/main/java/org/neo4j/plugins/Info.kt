/*
 * Command that prints the plugin's descriptor as JSON inside an info event.
 */
package org.neo4j.plugins

import org.neo4j.plugins.api.PluginInfoEvent

class Info : PluginCommand("Fetch information about a plugin") {

    override fun exec() {
        val info = manager.getPluginInfo(plugin)
        echo(PluginInfoEvent(info).toJson())
    }
}

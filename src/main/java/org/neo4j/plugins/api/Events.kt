/*
 * Prints each event as one JSON line on standard output, with each overload supplying its class's
 * serializer.
 */
package org.neo4j.plugins.api

import kotlinx.serialization.json.Json

fun logEvent(event: PluginInstallingEvent) {
    println(Json.stringify(PluginInstallingEvent.serializer(), event))
}

fun logEvent(event: PluginInstalledEvent) {
    println(Json.stringify(PluginInstalledEvent.serializer(), event))
}

fun logEvent(event: PluginDownloadingEvent) {
    println(Json.stringify(PluginDownloadingEvent.serializer(), event))
}

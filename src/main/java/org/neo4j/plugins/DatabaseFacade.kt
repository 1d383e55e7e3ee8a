/*
 * Reads and edits a database's files: addProperty appends values to a properties-style config file
 * while keeping its layout, and getInstalledPlugins turns the jars in the plugins directory into
 * group/artifact@version ids using bundled descriptor entries.
 */
package org.neo4j.plugins

import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import org.apache.commons.configuration2.PropertiesConfiguration
import org.apache.commons.configuration2.PropertiesConfigurationLayout
import org.neo4j.plugins.meta.getBundledDescriptors
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger(PluginManager::class.java)

fun addProperty(configFile: File, property: String, value: String) = addProperty(configFile, property, listOf(value))
fun addProperty(configFile: File, property: String, values: List<String>) {
    if (values.isNotEmpty()) {
        log.info("Updating neo4j.conf with $property={}", values.joinToString())
    }
    val config = PropertiesConfiguration()
    val layout = PropertiesConfigurationLayout().apply {
        globalSeparator = "="
    }
    config.layout = layout
    // The layout loads the existing file first so its comments and order survive; the file is then
    // overwritten whole, and is still rewritten when the list of values is empty.
    InputStreamReader(configFile.inputStream()).use { layout.load(config, it) }
    values.forEach { config.addProperty(property, it) }
    FileWriter(configFile, false).use { layout.save(config, it) }
}

fun getInstalledPlugins(dbPath: String): List<String> {
    // The plugins directory must exist, since listFiles returns null otherwise and the !! throws.
    val files = File(dbPath).resolve("plugins").listFiles()!!
    val jars = files
        .filter { it.name.endsWith(".jar") }
        .map { it.nameWithoutExtension }

    val descriptors = getBundledDescriptors()
    val installed = jars.mapNotNull { jar ->
        val artifact = jar.substringBeforeLast("-")
        val version = jar.substringAfterLast("-")
        val descriptor = descriptors.firstOrNull { it.endsWith(artifact) }
        val group = descriptor?.substringBefore("/")
        group?.let { "$it/$artifact@$version" }
    }
    log.info("Already installed plugins: {}", installed)

    return installed
}

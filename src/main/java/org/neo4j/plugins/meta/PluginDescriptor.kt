/*
 * Models a plugin descriptor as YAML-serializable data and builds one from YAML text or a Maven
 * POM. It also lists descriptors bundled as resources. Keys missing from the YAML take the
 * constructor defaults.
 */
package org.neo4j.plugins.meta

import com.charleskorn.kaml.Yaml
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.apache.maven.model.Model
import org.neo4j.plugins.PluginManager
import org.neo4j.plugins.getResources
import org.slf4j.LoggerFactory

/**
 * The logger is named after PluginManager's class, so these messages appear under that logger.
 */
private val log = LoggerFactory.getLogger(PluginManager::class.java)

@Serializable
data class PluginDescriptor(
        val group: String,
        val artifact: String,
        val version: String = "0.0.0",
        val extensions: Extensions = Extensions(),
        val dependencies: List<String> = listOf(),
        val configuration: Map<String, String> = mapOf(),
        @SerialName("plugin-info")
        val pluginInfo: PluginInfo = PluginInfo()
)

fun parseDescriptor(yaml:String) = Yaml.default.parse(PluginDescriptor.serializer(), yaml)

fun fromPom(pom: Model): PluginDescriptor {
    val info = PluginInfo(
            pom.name, pom.description, pom.url,
            pom.organization?.let { Vendor(it.name, it.url) },
            pom.licenses.map { License(it.name, it.url) },
            pom.scm?.let{Sources(it.url)},
            pom.issueManagement?.let {Issues(it.url)}
    )
    // A POM gives no extensions, dependencies or configuration, so those keep their defaults.
    return PluginDescriptor(
            pom.groupId, pom.artifactId, pom.version, pluginInfo = info
    )
}

fun getBundledDescriptors(): List<String> {
    val files = getResources("/neo4j-plugins").filter { it.endsWith(".yaml") }
        // Turns ".../neo4j-plugins/<group path>/<artifact>.yaml" into "<group>/<artifact>"
        val descriptors = files.map {
            // Example: ".../neo4j-plugins/org/acme/foo.yaml" becomes "org/acme/foo", then group
            // "org.acme" and artifact "foo", giving "org.acme/foo".
            it.replace(Regex("^.*/neo4j-plugins/"), "")
                    .removeSuffix(".yaml")
                    .let { path ->
                        val group = path.substringBeforeLast("/").replace("/", ".")
                        val artifact = path.substringAfterLast("/")
                        "$group/$artifact"
                    }
        }
    log.info("Bundled descriptors: {}", descriptors)
    return descriptors
}

package org.neo4j.plugins.meta

import com.charleskorn.kaml.Yaml
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.apache.maven.model.Model
import org.neo4j.plugins.PluginManager
import org.neo4j.plugins.getResources
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(PluginManager::class.java)


/**
 * The group, artifact, version and info keys are required when parsing. The others may be left
 * out.
 */
@Serializable
data class PluginDescriptor(
        val group: String,
        val artifact: String,
        val version: String,
        @SerialName("neo4j-version")
        val neo4jVersion:String? = null,
        val constraints: List<String>? = null,
        val dependencies: List<String>? = null,
        val info: PluginInfo
)

@Serializable
data class PluginInfo(
        val name: String? = null,
        val description: String? = null,
        val url: String? = null,
        val vendor: Vendor? = null,
        val licenses: List<License> = emptyList(),
        val sources: Sources? = null,
        val issues: Issues? = null
)

@Serializable
data class Vendor(val name: String, val url: String? = null)
@Serializable
data class License(val name: String, val url: String? = null)
@Serializable
data class Sources(val url: String)
@Serializable
data class Issues(val url: String)

fun parseDescriptor(yaml:String) = Yaml.default.parse(PluginDescriptor.serializer(), yaml)

fun fromPom(pom: Model): PluginDescriptor {
    val info = PluginInfo(
            pom.name, pom.description, pom.url,
            pom.organization?.let { Vendor(it.name, it.url) },
            pom.licenses.map { License(it.name, it.url) },
            pom.scm?.let{Sources(it.url)},
            pom.issueManagement?.let {Issues(it.url)}
    )
    // A POM gives no neo4j-version, constraints or dependencies, so those stay null.
    return PluginDescriptor(
            pom.groupId, pom.artifactId, pom.version, info = info
    )
}

fun getBundledDescriptors(): List<String> {
    // Only the ".yaml" suffix is matched, so ".yml" files are skipped.
    val files = getResources("/neo4j-plugins").filter { it.endsWith(".yaml") }
        // Turns ".../neo4j-plugins/<group path>/<artifact>.yaml" into "<group>/<artifact>"
        val descriptors = files.map {
            // For example "jar:/x/neo4j-plugins/org/neo4j/apoc.yaml" becomes "org.neo4j/apoc". The
            // greedy match cuts up to the last "/neo4j-plugins/". A file directly under that
            // folder, such as "apoc.yaml", gives "apoc/apoc".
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

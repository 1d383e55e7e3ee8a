/*
 * Resolves plugin artifacts from Maven repositories through PluginResolver and installs them into
 * a database's plugins directory. installPlugin drives the flow: pick a version, resolve the
 * artifact and its compile dependencies, copy the jar or build a shaded jar with conflicting
 * libraries relocated, write neo4j.conf entries, then install the plugin's declared plugin
 * dependencies recursively. Descriptors come from the POM, overlaid with a bundled yaml file when
 * one exists. A plugin version counts as compatible when the Neo4j artifact it depends on matches
 * the database's major and minor version, as found by getRequiredNeo4jVersion.
 */
package org.neo4j.plugins

import java.io.File
import kotlinx.serialization.Serializable
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor
import org.apache.maven.artifact.versioning.DefaultArtifactVersion
import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.graph.Dependency
import org.neo4j.plugins.api.PluginInstalledEvent
import org.neo4j.plugins.api.PluginInstallingEvent
import org.neo4j.plugins.api.PluginVersion
import org.neo4j.plugins.api.logEvent
import org.neo4j.plugins.meta.PluginDescriptor
import org.neo4j.plugins.meta.PluginInfo
import org.neo4j.plugins.meta.fromPom
import org.neo4j.plugins.meta.parseDescriptor
import org.slf4j.LoggerFactory

/**
 * Config keys that configurePlugin appends plugin values to.
 */
const val PROCEDURES_UNRESTRICTED = "dbms.security.procedures.unrestricted"
const val UNMANAGED_EXTENSIONS = "dbms.unmanaged_extension_classes"

class PluginManager(localRepoDir: String = DEFAULT_LOCAL_REPO_DIR) {
    private val log = LoggerFactory.getLogger(PluginManager::class.java)
    /**
     * Every repository lookup in this class goes through this resolver, backed by the given local
     * repository directory.
     */
    private val resolver = PluginResolver(localRepoDir)

    /**
     * Recursive dependency installs copy this request, so the path, Neo4j version and skip flags
     * carry over to them.
     */
    data class InstallRequest(
            val plugin: String,
            val descriptor: PluginDescriptor? = null,
            val databasePath: String,
            val dbVersion: String? = null,
            val skipDependencies: Boolean = false,
            val skipConfig: Boolean = false)

    @Serializable
    data class InstallResult(
            val descriptor: PluginDescriptor, // installed plugin
            val dependencies: List<PluginDescriptor> // installed plugin's dependencies
    )

    /**
     * Find the corresponding version based on the Neo4j version.
     * Install the plugin and configure the database.
     * @param request the installation request containing all parameters
     * @return the installation result with plugin and dependencies info
     */
    fun installPlugin(request: InstallRequest): InstallResult {
        // Destructuring follows constructor order; the second component is skipped.
        val (plugin, _, databasePath, dbVersion, skipDependencies, skipConfig) = request
        log.info("Installing plugin: {}", plugin)
        // Without an explicit version, the version is taken from the text after the path's last
        // hyphen.
        val neo4jVersion = dbVersion ?: getNeo4jVersion(databasePath)

        val artifact: Artifact =
                if (hasVersion(plugin)) yarnCoordsToArtifact(plugin)
                else findCompatiblePluginVersion(yarnCoordsToMaven(plugin), neo4jVersion)

        log.info("Resolved plugin version: $artifact")

        logEvent(
                PluginInstallingEvent(
                        data = readPluginDescriptor(artifact)
                )
        )
        var directDependencies = emptyList<Dependency>()
        // When the artifact itself does not resolve, its descriptor's direct dependencies are
        // resolved instead.
        val root: Artifact? = resolver.resolveArtifact(artifact)
        if (root == null) {
            directDependencies = resolver.getArtifactDescriptor(artifact).dependencies
            log.info("using direct dependencies: {}", directDependencies.map { it.artifact.toString() })
        }
        // Falls back to artifactId-version.jar, e.g. apoc-4.2.0.0.jar.
        val targetFileName = root?.file?.name ?: ("${artifact.artifactId}-${artifact.version}.jar")
        val targetFile =  File ("$databasePath/plugins/$targetFileName")
        val dependencies = resolver.resolveCompileDependencies(
                root,
                directDependencies
        )
        // The plugin itself is removed, so an empty list means it has no other compile
        // dependencies.
        val compileDependencies = dependencies
                .filter { !(it.artifactId == artifact.artifactId && it.groupId == artifact.groupId) }
        when {
            // Kotlin's copyTo does not overwrite by default, so an existing target file makes it
            // throw.
            compileDependencies.isEmpty() -> root!!.file.copyTo(targetFile)
            else -> {
                // Without a resolved root, the first resolved dependency's file stands in as the
                // root jar.
                val rootJar = root?.file ?: dependencies.first().file
                // Dependencies of plugins already in the directory, looked up by their
                // group/artifact@version ids.
                val installedDependencies = getInstalledPlugins(databasePath)
                    .flatMap {
                        resolver.collectCompileDependencies(yarnCoordsToArtifact(it))
                    }
                // Collect Neo4j server dependencies for the target version
                val serverDependencies = resolver.collectNeo4jServerDependencies(neo4jVersion)
                // Files of the entries getConflicts returns from the server, installed and new
                // dependencies become relocation targets.
                val conflicts = getConflicts(
                        serverDependencies,
                        installedDependencies,
                        dependencies
                ).map { it.file }
                // The artifactId is the relocation prefix, so moved classes land under
                // artifactId.relocation.package.
                buildShadedJar(rootJar, dependencies.map { it.file }, targetFile, conflicts, artifact.artifactId)
            }
        }
        // Read again after the jar is in place; its configuration and dependency list drive the
        // next steps.
        val bundledDescriptor = readPluginDescriptor(artifact)
        if (!skipConfig) {
            configurePlugin(bundledDescriptor, databasePath)
        }
        // FIXME: add recursion protection
        val pluginDependencies =
                when {
                    skipDependencies -> {
                        emptyList()
                    }
                    else -> {
                        // Each declared dependency is installed with a copy of this request; only
                        // its descriptor is kept, so its own dependency list is not carried up.
                        bundledDescriptor.dependencies.map {
                            log.info("Installing plugin as a dependency: {}", it)
                            val result = installPlugin(request.copy(plugin = it))
                            result.descriptor
                        }
                    }
                }
        log.info("Installed: {}", targetFile.name)
        // The descriptor is read a third time for this event.
        logEvent(
                PluginInstalledEvent(
                        data = readPluginDescriptor(artifact)
                )
        )
        return InstallResult(bundledDescriptor, pluginDependencies)
    }

    /**
     * Install a plugin.
     * @param plugin plugin coordinates: (<group id>/)<artifact id>(@<version>)
     * @param databasePath database path
     * @param dbVersion database version (i.e. 4.2.12)
     */
    fun installPlugin(plugin: String, databasePath: String, dbVersion: String? = null): InstallResult {
        // Skip flags keep their false defaults, so this overload always configures and installs
        // plugin dependencies.
        return installPlugin(InstallRequest(
            plugin = plugin,
            databasePath = databasePath,
            dbVersion = dbVersion
        ))
    }

    private fun configurePlugin(
            descriptor: PluginDescriptor,
            databasePath: String
    ) {
        // Config is expected under conf inside the database path.
        val configFile = File("$databasePath/conf/neo4j.conf")
        val extensions = descriptor.extensions
        // Each addProperty call reloads and rewrites the whole file, so one install rewrites it at
        // least twice.
        addProperty(
                configFile,
                PROCEDURES_UNRESTRICTED,
                extensions.unrestrictedProcedures
        )
        addProperty(
                configFile,
                UNMANAGED_EXTENSIONS,
                extensions.mountPoints.map { (k, v) -> "$k=$v" }
        )
        descriptor.configuration.forEach { key, value -> addProperty(configFile, key, value) }
    }

    /**
     * Reads the plugin descriptor from the POM, merged with the bundled
     * yaml descriptor when one exists.
     * @param plugin plugin coordinates
     * @return the plugin descriptor
     */
    private fun readPluginDescriptor(
            plugin: Artifact
    ): PluginDescriptor {
        // 1. Read the artifact descriptor (POM)
        // 2. Read the yaml descriptor based on the group id and artifact id
        val model = resolver.getArtifactModel(plugin)
        // The POM gives the base descriptor; without a yaml resource it is returned unchanged.
        val pom = fromPom(model)
        // read the descriptor file
        val descriptorYaml: String? =
                javaClass
                        .getResource(
                                "/neo4j-plugins/${plugin.groupId.replace('.', '/')}/${plugin.artifactId}.yaml"
                        )
                        ?.readText(Charsets.UTF_8)
        return descriptorYaml?.let {
            val descriptor = parseDescriptor(it)
            val configuration = descriptor.configuration
            val extensions = descriptor.extensions
            val dependencies = descriptor.dependencies
            val yamlProps = descriptor.pluginInfo
            val pomProps = pom.pluginInfo
            // yaml values take precedence over the POM values
            val merged =
                    PluginInfo::class.declaredMemberProperties.associateBy { m -> m.name }.let {
                        members ->
                        PluginInfo::class.primaryConstructor!!.let {
                            it.callBy(
                                    it.parameters.associateWith { p ->
                                        val property = members[p.name]!!
                                        property.get(yamlProps) ?: property.get(pomProps)
                                    }
                            )
                        }
                    }
            // Configuration, extensions and dependencies come only from the yaml; the POM's values
            // for them are replaced.
            pom.copy(
                    pluginInfo = merged,
                    configuration = configuration,
                    extensions = extensions,
                    dependencies = dependencies
            )
        }
                ?: pom
    }

    /**
     * Query maven repositories to resolve compatible plugin versions.
     * @param pluginId plugin id (<group id>:<artifact id>)
     * @return list of plugin versions and their required Neo4j versions
     */
    fun getVersionsCompatibility(pluginId: String): List<PluginVersion> {
        // org.neo4j.procedure/apoc becomes org.neo4j.procedure:apoc:[0,), a range asking for every
        // version from 0 upward.
        val artifact = DefaultArtifact(pluginId.replace('/', ':') + ":[0,)")
        // Newest first; each version costs one descriptor lookup below.
        val versions = resolver.getArtifactVersions(artifact).sortedDescending()
        return versions.map {
            val search = DefaultArtifact("${artifact.groupId}:${artifact.artifactId}:$it")
            // Null when no Neo4j dependency is found within the search depth.
            val requiredVersion = getRequiredNeo4jVersion(search)
            PluginVersion(it.toString(), requiredVersion)
        }
    }

    /**
     * Query maven repositories to resolve the requested plugin metadata.
     * @param pluginId plugin coordinates (<group id>:<artifact id>)
     * @return plugin descriptor
     */
    fun getPluginInfo(pluginId: String): PluginDescriptor {
        // find the newest plugin version
        val plugin: Artifact =
                if (hasVersion(pluginId)) {
                    yarnCoordsToArtifact(pluginId)
                } else {
                    // iterate through the repository and fetch the latest version
                    val artifact =
                            DefaultArtifact(pluginId.replace('/', ':').let { "$it:[0,)" })
                    // first throws when the repository lists no versions.
                    val latestVersion =
                            resolver
                                    .getArtifactVersions(artifact)
                                    .sortedDescending()
                                    .first()
                    DefaultArtifact("${artifact.groupId}:${artifact.artifactId}:$latestVersion")
                }
        return readPluginDescriptor(plugin)
    }

    private fun hasVersion(pluginId: String): Boolean {
        // The version is present only when the id contains '@'.
        return pluginId.contains('@')
    }

    fun findCompatiblePluginVersion(plugin: String, neo4jVersion: String): Artifact {
        // 4.2.12 parses to major 4 and minor 2, the only parts compared below.
        val neo4j = DefaultArtifactVersion(neo4jVersion)
        // Works on either id form, since converting an already colon-separated id leaves it
        // unchanged.
        val artifact = DefaultArtifact("${yarnCoordsToMaven(plugin)}:[0,)")
        val versions = resolver.getArtifactVersions(artifact)
        log.info("Finding compatible plugin version for Neo4j $neo4jVersion")
        // The sequence is lazy, so descriptor lookups stop at the newest match. For Neo4j 4.2.12,
        // a version requiring 4.3.0 is skipped and one requiring 4.2.3 is chosen.
        val compatiblePluginVersion =
                versions
                        .sortedDescending()
                        .asSequence()
                        .mapNotNull {
                            val search = DefaultArtifact("${artifact.groupId}:${artifact.artifactId}:$it")
                            val requiredVersion = getRequiredNeo4jVersion(search)?.let { DefaultArtifactVersion(it) }
                            // Compare major and minor versions, ignoring patch/qualifiers. A version
                            // that names no Neo4j dependency is not compatible.
                            if (requiredVersion != null &&
                                            requiredVersion.majorVersion == neo4j.majorVersion &&
                                            requiredVersion.minorVersion == neo4j.minorVersion
                            )
                                    search.version
                            else null
                        }
                        .firstOrNull()
                        ?: throw Exception(
                                "Did not find any plugin version compatible with Neo4j $neo4jVersion"
                        )
        // Rebuilt with the concrete version in place of the range.
        return DefaultArtifact(
                "${artifact.groupId}:${artifact.artifactId}:$compatiblePluginVersion"
        )
    }

    /**
     * Iterate plugin dependencies to find the required Neo4j version.
     * @param artifact artifact to search the dependencies for
     * @param searchDepth search depth
     * @return version string
     */
    fun getRequiredNeo4jVersion(artifact: Artifact, searchDepth: Int = 1): String? {
        // Direct dependencies are searched for org.neo4j:neo4j or org.neo4j:neo4j-kernel.
        val descriptorResult = resolver.getArtifactDescriptor(artifact)
        val neo4jVersion =
                descriptorResult.dependencies
                        .find { neo4jArtifactMatcher(it.artifact) }
                        ?.artifact
                        ?.version

        // With the default depth 1, a miss checks each direct dependency's own dependencies, where
        // depth 0 stops further search; the first hit in dependency order wins.
        if (neo4jVersion == null && searchDepth != 0) {
            log.info("searching for neo4j in transitive dependencies at depth level {}", searchDepth)
            descriptorResult.dependencies.forEach {
                val result = getRequiredNeo4jVersion(it.artifact, searchDepth - 1)
                if (result != null) {
                    log.info("found neo4j dependency in: {}", it.artifact)
                    return result
                }
            }
        } else {
            // Also reached when depth is 0 and nothing was found, logging a null version.
            log.info("plugin: ${artifact.version}, neo4j: $neo4jVersion")
        }
        return neo4jVersion
    }

    private fun neo4jArtifactMatcher(artifact: Artifact) =
            (artifact.groupId == "org.neo4j" && artifact.artifactId == "neo4j") ||
                    (artifact.groupId == "org.neo4j" && artifact.artifactId == "neo4j-kernel")

    private fun getNeo4jVersion(databasePath: String): String {
        // /opt/neo4j-enterprise-4.2.12 yields 4.2.12; a path with no hyphen is returned whole.
        val dbVersion = databasePath.split("-").last()
        log.info("parsed db version from path: <{}>", dbVersion)
        return dbVersion
    }
}

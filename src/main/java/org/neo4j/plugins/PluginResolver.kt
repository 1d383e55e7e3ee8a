/*
 * Wraps the Maven resolver so callers can list an artifact's versions, read its descriptor,
 * collect or download its compile-scope dependency graph, print dependency trees, and build a
 * pom's effective model. The constructor builds one repository system, one session and one remote
 * repository list from the RepositoryUtils helpers, and every method sends these same three
 * objects with its request. Collecting walks the dependency graph without downloading anything,
 * while resolving also fetches each file into the local repository directory. Settings changed on
 * the shared session reach every later call.
 */
package org.neo4j.plugins

import org.apache.maven.model.Model
import org.apache.maven.model.building.DefaultModelBuilderFactory
import org.apache.maven.model.building.DefaultModelBuildingRequest
import org.apache.maven.model.building.ModelBuildingRequest
import org.apache.maven.model.resolution.ModelResolver
import org.apache.maven.repository.internal.MavenRepositorySystemUtils
import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.graph.DependencyVisitor
import org.eclipse.aether.impl.ArtifactResolver
import org.eclipse.aether.impl.RemoteRepositoryManager
import org.eclipse.aether.impl.VersionRangeResolver
import org.eclipse.aether.repository.RemoteRepository
import org.eclipse.aether.resolution.ArtifactDescriptorException
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactDescriptorResult
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.eclipse.aether.resolution.DependencyRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import org.eclipse.aether.util.filter.ScopeDependencyFilter
import org.eclipse.aether.version.Version
import org.slf4j.LoggerFactory

/**
 * One repository system, one session and one fixed remote list are shared by every call.
 */
class PluginResolver(localRepoDir: String = DEFAULT_LOCAL_REPO_DIR) {

    /**
     * Writes the dependency summaries and the warning when a resolution fails.
     */
    private val log = LoggerFactory.getLogger(PluginResolver::class.java)

    /**
     * Kept as a field because getArtifactModel pulls the resolver services out of this same
     * locator after newRepositorySystem has registered its components on it.
     */
    private val serviceLocator = MavenRepositorySystemUtils.newServiceLocator()
    private val system = newRepositorySystem(serviceLocator)
    /**
     * Built after the system, since the local repository manager comes from the system; the
     * transfer listener set there is shared by all requests.
     */
    private val session = newRepositorySystemSession(system, localRepoDir)
    private val repositories: List<RemoteRepository> = newRepositories()

    /**
     * Given a range version such as "[1.0,)", this returns every matching version found in the
     * remote list, in ascending order; a plain version yields only itself if it exists.
     */
    fun getArtifactVersions(artifact: Artifact): List<Version> {
        val rangeRequest = VersionRangeRequest()
        rangeRequest.artifact = artifact
        rangeRequest.repositories = repositories

        val rangeResult = system.resolveVersionRange(session, rangeRequest)
        return rangeResult.versions
    }

    /**
     * Reads the artifact's pom-level metadata (its direct and managed dependencies and
     * relocations) without downloading the artifact's own file.
     */
    fun getArtifactDescriptor(artifact: Artifact): ArtifactDescriptorResult {
        val descriptorRequest = ArtifactDescriptorRequest()
        descriptorRequest.artifact = artifact
        descriptorRequest.repositories = repositories

        return system.readArtifactDescriptor(session, descriptorRequest)
    }

    /**
     * For version "4.0.0" the root is org.neo4j:neo4j:jar:4.0.0, and neo4j-server and
     * neo4j-security at 4.0.0 are added as direct compile dependencies, so their graphs merge into
     * one collection.
     */
    fun collectNeo4jServerDependencies(version: String): List<Artifact> {
        val artifact = DefaultArtifact("org.neo4j:neo4j:jar:$version")
        val modules = listOf("org.neo4j.app:neo4j-server", "org.neo4j:neo4j-security").map { Dependency(DefaultArtifact("$it:$version"), "compile") }
        return collectCompileDependencies(artifact, modules)
    }

    /**
     * Builds the graph only, so no jars are downloaded; a null root collects just the given direct
     * dependencies under an artifact-less root node.
     */
    fun collectCompileDependencies(root: Artifact?, directDependencies: List<Dependency> = emptyList()): List<Artifact> {
        val collectRequest = CollectRequest()
        collectRequest.root = root?.let { Dependency(it, "compile") }
        collectRequest.dependencies = directDependencies
        collectRequest.repositories = repositories

        // Throws DependencyCollectionException if the graph cannot be built.
        val result = system.collectDependencies(session, collectRequest)

        val dependencies = mutableListOf<Artifact>()
        val visitor = object : DependencyVisitor {
            override fun visitEnter(node: DependencyNode): Boolean {
                // The safe call skips the root node when no root artifact was given, because that
                // node has no dependency; a non-null root has compile scope here, so it is
                // included in the list.
                if (node.dependency?.scope == "compile") {
                    dependencies.add(node.dependency.artifact)
                }
                // Returning true descends into every child, so transitive compile dependencies are
                // gathered in depth-first order.
                return true
            }

            override fun visitLeave(node: DependencyNode): Boolean {
                return true
            }
        }
        result.root.accept(visitor)
        log.info("Collected compile dependencies of $root (${dependencies.size})")
        return dependencies
    }

    /**
     * Unlike collectCompileDependencies, this downloads every kept artifact into the local
     * repository, so the returned artifacts have files attached.
     */
    fun resolveCompileDependencies(root: Artifact?, directDependencies: List<Dependency> = emptyList()): List<Artifact> {
        // Keeps only compile-scope nodes, with no exclusions, before resolution.
        val classpathFilter = ScopeDependencyFilter(listOf("compile"), null)

        val collectRequest = CollectRequest()
        collectRequest.root = root?.let { Dependency(it, "compile") }
        collectRequest.dependencies = directDependencies
        collectRequest.repositories = repositories

        val dependencyRequest = DependencyRequest(collectRequest, classpathFilter)

        // Throws DependencyResolutionException if any kept artifact cannot be downloaded.
        val result = system.resolveDependencies(session, dependencyRequest)

        val resolved = result.artifactResults.map { it.artifact }
        log.info("Compile dependencies of $root (${resolved.size}):")
        // Sorting affects only the log output; the returned list keeps the resolver's order.
        resolved.sortedBy { it.toString() }.forEach { log.info("{}", it) }
        return resolved
    }

    /**
     * Returns null instead of throwing when the file cannot be fetched, so callers must handle a
     * missing result.
     */
    fun resolveArtifact(artifact: Artifact): Artifact? {
        try {
            val artifactRequest = ArtifactRequest()
            artifactRequest.artifact = artifact
            artifactRequest.repositories = repositories

            val result = system.resolveArtifact(session, artifactRequest)
            return result.artifact
        } catch (e: ArtifactResolutionException) {
            log.warn("failed to resolve jar, assuming it's a pom")
            return null
        }
    }

    @Throws(DependencyCollectionException::class)
    fun getDependencyTree(artifact: Artifact) {
        val collectRequest = CollectRequest()
        collectRequest.root = Dependency(artifact, "")
        collectRequest.repositories = repositories

        // The whole graph of the artifact is collected and then printed node by node by the
        // dumper.
        val collectResult = system.collectDependencies(session, collectRequest)

        collectResult.root.accept(ConsoleDependencyGraphDumper())
    }

    @Throws(DependencyCollectionException::class, ArtifactDescriptorException::class)
    fun getDependencyHierarchy(artifact: Artifact) {

        // Reset after the collection, so later collections drop the losing nodes again.
        session.setConfigProperty("aether.conflictResolver.verbose", true)
        // Verbose mode keeps conflict losers and dependency-management changes in the graph so the
        // printed hierarchy shows them; both settings live on the shared session and affect any
        // collection made before the reset.
        session.setConfigProperty("aether.dependencyManager.verbose", true)

        val descriptorRequest = ArtifactDescriptorRequest()
        descriptorRequest.artifact = artifact
        descriptorRequest.repositories = repositories

        // The descriptor is read first so the artifact's own managed dependencies apply to the
        // collection.
        val descriptorResult = system.readArtifactDescriptor(session, descriptorRequest)

        val collectRequest = CollectRequest()
        // Using rootArtifact rather than a root dependency keeps the artifact itself out of the
        // dependency list while it still heads the graph.
        collectRequest.rootArtifact = descriptorResult.artifact
        collectRequest.dependencies = descriptorResult.dependencies
        collectRequest.managedDependencies = descriptorResult.managedDependencies
        collectRequest.repositories = descriptorRequest.repositories

        val collectResult = system.collectDependencies(session, collectRequest)
        session.setConfigProperty("aether.conflictResolver.verbose", null)
        session.setConfigProperty("aether.dependencyManager.verbose", null)

        collectResult.root.accept(ConsoleDependencyGraphDumper())
    }

    /**
     * Coordinates are parsed as groupId:artifactId[:extension[:classifier]]:version; a malformed
     * string makes DefaultArtifact throw IllegalArgumentException.
     */
    fun getArtifactModel(coords: String): Model {
        val artifact = DefaultArtifact(coords)
        return getArtifactModel(artifact)
    }

    fun getArtifactModel(artifact: Artifact): Model {
        // get artifact's pom from repository
        val pomArtifact = DefaultArtifact(artifact.groupId, artifact.artifactId, "pom", artifact.version)
        // The pom is fetched through the same repositories, so its file is in the local repository
        // before the model builder reads it.
        val resolved = resolveArtifact(pomArtifact)!!

        // create model builder
        val modelBuilder = DefaultModelBuilderFactory().newInstance()
        val buildingRequest = DefaultModelBuildingRequest()
        buildingRequest.pomFile = resolved.file
        buildingRequest.isProcessPlugins = true
        // Minimal validation lets poms with issues that stricter checking would reject still
        // produce a model.
        buildingRequest.validationLevel = ModelBuildingRequest.VALIDATION_LEVEL_MINIMAL
        // Sets the Java version that the model builder sees while evaluating the pom.
        buildingRequest.systemProperties.setProperty("java.version", "1.8")

        // create the non-public DefaultModelResolver through reflection
        val c = Class.forName("org.apache.maven.repository.internal.DefaultModelResolver")
        val constructors = c.declaredConstructors
        // The constructor is picked by its seven parameters: the session, two nulls, the three
        // resolver services from the shared locator, and the remote list.
        val constr = constructors.firstOrNull { it.parameterCount == 7 }!!
        constr.isAccessible = true
        val modelResolver = constr.newInstance(session, null, null,
                serviceLocator.getService(ArtifactResolver::class.java),
                serviceLocator.getService(VersionRangeResolver::class.java),
                serviceLocator.getService(RemoteRepositoryManager::class.java),
                repositories) as ModelResolver
        // Parents and imported poms named by the pom are fetched through this resolver, so they
        // come from the same remote list and local repository.
        buildingRequest.modelResolver = modelResolver

        // build effective model
        val build = modelBuilder.build(buildingRequest)

        // The effective model has inheritance, interpolation and dependency management already
        // applied.
        return build.effectiveModel
    }

}

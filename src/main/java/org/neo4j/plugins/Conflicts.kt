/*
 * Finds new dependencies that clash, by matching artifactId, with dependencies already present.
 * The three-list form checks base dependencies on major version only and plugin dependencies on
 * major and minor version, then merges the two results.
 */
package org.neo4j.plugins

import org.apache.maven.artifact.versioning.DefaultArtifactVersion
import org.eclipse.aether.artifact.Artifact
import org.slf4j.LoggerFactory

/**
 * Messages from this file are logged under the PluginManager logger name.
 */
private val log = LoggerFactory.getLogger(PluginManager::class.java)

fun getConflicts(
    baseDependencies: List<Artifact>,
    pluginDependencies: List<Artifact> = emptyList(),
    newDependencies: List<Artifact>
): List<Artifact> {
    // distinct() keeps an artifact flagged by both checks from being counted twice.
    val conflicts = (getConflicts(baseDependencies, newDependencies)
            + getConflicts(pluginDependencies, newDependencies, true)).distinct()
    log.info("Detected conflicts: {}", conflicts.size)
    return conflicts
}

fun getConflicts(
    baseDependencies: List<Artifact>,
    newDependencies: List<Artifact>,
    checkMinor: Boolean = false
): List<Artifact> = newDependencies.filter { artifact ->
    baseDependencies.firstOrNull { it.artifactId == artifact.artifactId }?.let { conflict ->
        val baseVersion = DefaultArtifactVersion(conflict.version)
        val artifactVersion = DefaultArtifactVersion(artifact.version)
        // Example: base 4.1.0 against new 4.2.0 passes the major-only check but conflicts when
        // checkMinor is set.
        if (artifactVersion.majorVersion != baseVersion.majorVersion || (checkMinor && artifactVersion.minorVersion != baseVersion.minorVersion)) {
            log.info("{} conflicts with installed {}", artifact, conflict.version)
            return@filter true
        }
    }
    // Reached when no artifactId matches or the versions agree; only the first match by artifactId
    // is compared.
    false
}

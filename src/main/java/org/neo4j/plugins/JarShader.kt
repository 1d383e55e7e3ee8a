/*
 * Builds one uber-jar from a plugin and its dependencies, moving the classes of conflicting jars
 * under a new package prefix. Each conflicting jar's package is derived from the longest path
 * prefix shared by all its class entries.
 */
package org.neo4j.plugins

import java.io.File
import org.apache.maven.plugins.shade.DefaultShader
import org.apache.maven.plugins.shade.ShadeRequest
import org.apache.maven.plugins.shade.Shader
import org.apache.maven.plugins.shade.relocation.SimpleRelocator
import org.neo4j.plugins.logging.PlexusLoggerAdapter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger(PluginManager::class.java)

/**
 * Classes com/foo/a/X.class and com/foo/b/Y.class share com/foo/, giving com.foo; a jar with no
 * class entries makes reduce throw.
 */
fun getRootPackage(jar: File): String =
        commonPrefix(getJarContent(jar)
                .filter { it.endsWith(".class") })
                .substringBeforeLast("/")
                .replace("/", ".")

fun commonPrefix(names: List<String>): String = names.reduce { acc, next -> acc.commonPrefixWith(next) }


fun buildShadedJar(root: File,
                   dependencies: List<File>,
                   outputFile: File,
                   conflicts: List<File> = listOf(),
                   relocationPrefix: String = "neo4j") {

    log.info("Building shaded jar")
    val request = ShadeRequest()
    // Dependencies and root go into a set, so a root also listed as a dependency appears once.
    request.jars = setOf(*dependencies.toTypedArray(), root)
    request.uberJar = outputFile

    request.relocators = conflicts.map { file ->
        val pattern = getRootPackage(file)
        // With prefix apoc and package com.foo, classes move to apoc.relocation.com.foo.
        val newName = "$relocationPrefix.relocation.$pattern"

        log.info("Relocating {} classes from {} to {}", file.name, pattern, newName)
        SimpleRelocator(pattern, newName, listOf("$pattern.**"), listOf())
    }

    request.filters = listOf()
    request.resourceTransformers = listOf()
    val defaultShader = DefaultShader()
    defaultShader.enableLogging(PlexusLoggerAdapter(LoggerFactory.getLogger(Shader::class.java)))
    defaultShader.shade(request)
    log.info("Jar built: {}", outputFile.absolutePath)
}

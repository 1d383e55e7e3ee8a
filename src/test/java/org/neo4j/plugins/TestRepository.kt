package org.neo4j.plugins

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.reflect.KClass

/**
 * Writes a local Maven repository: POMs without parents, jars of test classes and a
 * maven-metadata-local.xml for each artifact. With no _remote.repositories, each file counts as
 * locally installed.
 */
class TestRepository(val root: File) {
    private val versions = mutableMapOf<String, MutableList<String>>()

    /**
     * @param coords group:artifact:version
     * @param dependencies group:artifact:version:scope
     * @param classes the jar's classes; no jar is written when null
     */
    fun add(coords: String, dependencies: List<String> = listOf(), classes: List<KClass<*>>? = null, name: String = "") {
        val (group, artifact, version) = coords.split(':')
        val folder = root.resolve("${group.replace('.', '/')}/$artifact")
        val deps = dependencies.joinToString("") {
            val (g, a, v, s) = it.split(':')
            "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><scope>$s</scope></dependency>"
        }
        folder.resolve(version).mkdirs()
        folder.resolve("$version/$artifact-$version.pom").writeText("""<project><modelVersion>4.0.0</modelVersion>
            <groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version>
            <name>$name</name><dependencies>$deps</dependencies></project>""")
        classes?.let { writeJar(folder.resolve("$version/$artifact-$version.jar"), it) }
        val list = versions.getOrPut("$group:$artifact") { mutableListOf() }.apply { add(version) }
        folder.resolve("maven-metadata-local.xml").writeText("""<metadata><groupId>$group</groupId>
            <artifactId>$artifact</artifactId><versioning><versions>
            ${list.joinToString("") { "<version>$it</version>" }}</versions></versioning></metadata>""")
    }

    private fun writeJar(file: File, classes: List<KClass<*>>) = JarOutputStream(file.outputStream()).use { jar ->
        classes.forEach {
            val path = it.java.name.replace('.', '/') + ".class"
            jar.putNextEntry(JarEntry(path))
            jar.write(it.java.getResourceAsStream("/$path")!!.readBytes())
            jar.closeEntry()
        }
    }
}

/*
 * Finds and lists plugin resources. getFolderPath resolves a path under the bundled /neo4j-plugins
 * resource, opening a zip file system when that resource lives inside a jar, and getResources
 * walks the result into strings. getJarContent lists the entry names of a jar on disk.
 */
package org.neo4j.plugins

import java.io.File
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.jar.JarFile
import java.util.stream.Collectors
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor

// Builds a new instance whose constructor arguments come from other, falling back to this where other's value is null
private inline fun <reified T : Any> T.merge(other: T): T {
    val nameToProperty = T::class.declaredMemberProperties.associateBy { it.name }
    val primaryConstructor = T::class.primaryConstructor!!
    val args = primaryConstructor.parameters.associate { parameter ->
        val property = nameToProperty[parameter.name]!!
        // Other's value wins unless it is null; e.g. other.x = null and this.x = 5 yields 5.
        parameter to (property.get(other) ?: property.get(this))
    }
    return primaryConstructor.callBy(args)
}

fun getJarContent(file: File): List<String> {
    val content = mutableListOf<String>()
    val jarFile = JarFile(file)
    val e = jarFile.entries()
    while (e.hasMoreElements()) {
        val entry = e.nextElement()
        content.add(entry.name)
    }
    jarFile.close()
    return content
}

fun getFolderPath(path: String): Path {
    // The !! throws if /neo4j-plugins is not on the classpath.
    val resource = object{}.javaClass.getResource("/neo4j-plugins")
    val uri = resource!!.toURI()
    val myPath: Path
    if (uri.scheme == "jar") {
        // A jar's file system can be opened only once per URI, so a second call gets the
        // already-open one from the catch.
        val fileSystem = try {
            FileSystems.newFileSystem(uri, mapOf<String, String>())
        } catch (e: FileSystemAlreadyExistsException) {
            FileSystems.getFileSystem(uri)
        }
        myPath = fileSystem.getPath(path)
    } else {
        // Outside a jar, path is ignored and the resource folder itself is returned.
        myPath = Paths.get(uri)
    }
    return myPath
}

fun getResources(folder: String) =
    Files.walk(getFolderPath(folder)).use { it.collect(Collectors.toList()) }.map { it.toString() }

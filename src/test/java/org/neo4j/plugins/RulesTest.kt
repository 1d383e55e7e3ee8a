/*
 * Tests two rules directly, without the command line: which new artifacts count as conflicts, and
 * how a property is added to a conf file.
 */
package org.neo4j.plugins

import java.io.File
import org.eclipse.aether.artifact.DefaultArtifact
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RulesTest {

    @Test
    fun `conflicts are major versions against the server and minor ones against installed plugins`() {
        val server = listOf(DefaultArtifact("a:server-major:1.0"), DefaultArtifact("a:server-minor:1.0"))
        val installed = listOf(DefaultArtifact("a:plugin-minor:1.0"), DefaultArtifact("a:plugin-patch:1.0"))
        // Only server-major (1.0 to 2.0 against the server) and plugin-minor (1.0 to 1.1 against
        // an installed plugin) conflict; server-minor, plugin-patch and the unknown other do not.
        val new = listOf("server-major:2.0", "server-minor:1.1", "plugin-minor:1.1", "plugin-patch:1.0.1", "other:9.0")
                .map { DefaultArtifact("a:$it") }
        assertEquals(listOf("server-major", "plugin-minor"), getConflicts(server, installed, new).map { it.artifactId })
    }

    @Test
    fun `addProperty keeps the file's comments`(@TempDir dir: File) {
        val conf = dir.resolve("neo4j.conf")
        conf.writeText("# header\n\n# memory\ndbms.memory=1g\n")
        addProperty(conf, PROCEDURES_UNRESTRICTED, listOf("a.*", "b.*"))
        // Each value gets its own line after the existing text, and the comments and blank line
        // stay unchanged.
        assertEquals("# header\n\n# memory\ndbms.memory=1g\n$PROCEDURES_UNRESTRICTED=a.*\n$PROCEDURES_UNRESTRICTED=b.*\n",
                conf.readText())
    }
}

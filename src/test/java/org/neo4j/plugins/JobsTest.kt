/*
 * Tests each plugin command end to end: every test gets a fresh temporary Maven repository built
 * with TestRepository and a fake database folder with empty plugins and conf directories, then
 * runs commands through run(), which captures standard output. Assertions check the printed text
 * and the resulting files under the database's plugins and conf folders. The repository's
 * artifacts are chosen so that each command meets one specific case, such as version choice,
 * transitive installs or a clashing dependency.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.core.CliktError
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.neo4j.plugins.fixture.Procedures
import org.neo4j.plugins.fixture.clash.Apple

/**
 * Each job through pluginCommand().parse, as main joins it, against a local test repository.
 */
class JobsTest {
    /**
     * JUnit creates a new temporary directory for each test, so the repository and database never
     * carry over between tests.
     */
    @TempDir
    lateinit var dir: File
    lateinit var repository: File
    lateinit var database: File

    @BeforeEach
    fun setUp() {
        repository = dir.resolve("repository")
        // Plugins declare the server as a provided dependency.
        val neo4j = "org.neo4j:neo4j:9.1.0:provided"
        TestRepository(repository).apply {
            // The server's POM pulls in clash 1.0 at compile scope, so clash becomes part of the
            // server's own dependencies; shaded's clash 2.0 then differs from it in the major
            // version.
            add("org.neo4j:neo4j:9.1.0", listOf("org.example:clash:1.0:compile"))
            add("org.neo4j.app:neo4j-server:9.1.0")
            add("org.neo4j:neo4j-security:9.1.0")
            add("org.example:clash:1.0")
            add("org.example:clash:2.0", classes = listOf(Apple::class))
            // Only alpha 1.0 depends on the server; alpha 2.0 has no such dependency, which is why
            // versions reports null for its neo4j entry.
            add("org.example:alpha:1.0", listOf(neo4j), listOf(Procedures::class), "Alpha")
            add("org.example:alpha:2.0", classes = listOf(Procedures::class), name = "Alpha")
            add("org.example:helper:1.0", listOf(neo4j), listOf(Procedures::class))
            add("org.example:shaded:1.0", listOf(neo4j, "org.example:clash:2.0:compile"), listOf(Procedures::class))
        }
        database = dir.resolve("neo4j-community-9.1.0")
        database.resolve("plugins").mkdirs()
        database.resolve("conf").mkdirs()
        // Only comments and a commented-out setting, so the skip-config test can compare the whole
        // text before and after.
        database.resolve("conf/neo4j.conf").writeText("# settings\n\n#dbms.memory=1g\n")
    }

    /**
     * Appends --local-repository to every command, so resolution stays inside the temporary
     * repository.
     */
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            pluginCommand().parse(listOf(*args, "--local-repository", repository.path))
        } finally {
            System.setOut(stdout)
        }
        return out.toString()
    }

    /**
     * File.list gives no fixed order, so the names are sorted before they are compared.
     */
    private fun plugins() = database.resolve("plugins").list()!!.sorted()

    @Test
    fun `info merges the POM with the bundled descriptor`() {
        val out = run("info", "org.example/alpha")
        assertTrue(out.contains("\"version\":\"2.0\""), out)
        assertTrue(out.contains("\"unrestricted-procedures\":[\"alpha.*\"]"), out)
        assertTrue(out.contains("\"name\":\"Alpha\""), out)
    }

    @Test
    fun `versions lists all, or the newest that requires the database version`() {
        assertTrue(run("versions", "org.example/alpha").contains(
                "[{\"plugin\":\"2.0\",\"neo4j\":null},{\"plugin\":\"1.0\",\"neo4j\":\"9.1.0\"}]"))
        assertTrue(run("versions", "org.example/alpha", "--database-version", "9.1.3").contains(
                "[{\"plugin\":\"1.0\",\"neo4j\":\"9.1.3\"}]"))
    }

    @Test
    fun `install copies the plugin, configures it and installs its dependencies`() {
        val out = run("install", "org.example/alpha", "--database", database.path, "--json")
        // Expects alpha 1.0, the version depending on the server, not the newer 2.0, with helper
        // installed beside it.
        assertEquals(listOf("alpha-1.0.jar", "helper-1.0.jar"), plugins())
        assertTrue(database.resolve("conf/neo4j.conf").readText()
                .contains("$PROCEDURES_UNRESTRICTED=alpha.*"))
        assertTrue(out.contains("{\"type\":\"plugin_installing\",\"data\":{\"group\":\"org.example\",\"artifact\":\"alpha\""), out)
        assertTrue(out.contains("{\"type\":\"plugin_installed\""), out)
    }

    @Test
    fun `install with skip flags leaves dependencies and neo4j conf alone`() {
        val conf = database.resolve("conf/neo4j.conf").readText()
        run("install", "org.example/alpha", "--database", database.path, "--skip-deps", "--skip-config")
        assertEquals(listOf("alpha-1.0.jar"), plugins())
        assertEquals(conf, database.resolve("conf/neo4j.conf").readText())
    }

    @Test
    fun `install relocates a dependency that clashes with the server's`() {
        run("install", "org.example/shaded", "--database", database.path)
        val content = getJarContent(database.resolve("plugins/shaded-1.0.jar"))
        // Apple comes only from clash 2.0 and is expected under the relocation prefix, while the
        // plugin's own Procedures class keeps its path.
        assertTrue(content.contains("shaded/relocation/org/neo4j/plugins/fixture/clash/Apple.class"), "$content")
        assertTrue(content.contains("org/neo4j/plugins/fixture/Procedures.class"), "$content")
    }

    @Test
    fun `list shows the plugins with a bundled descriptor`() {
        // Empty files, yet only alpha is expected in the listing, and other-1.0 is left out.
        database.resolve("plugins/alpha-1.0.jar").writeText("")
        database.resolve("plugins/other-1.0.jar").writeText("")
        assertEquals("org.example/alpha@1.0\n", run("list", "--database", database.path, "--json"))
    }

    @Test
    fun `remove deletes the plugin's jar only, and fails when it is not installed`() {
        // --skip-deps leaves alpha's jar as the only installed file, so the later check sees
        // other-1.0.jar alone.
        run("install", "org.example/alpha", "--database", database.path, "--skip-deps")
        database.resolve("plugins/other-1.0.jar").writeText("")
        assertEquals("Removed.\n", run("remove", "org.example/alpha", "--database", database.path))
        assertEquals(listOf("other-1.0.jar"), plugins())
        // The second removal finds no alpha jar and must raise a CliktError.
        assertThrows<CliktError> { run("remove", "org.example/alpha", "--database", database.path) }
    }
}

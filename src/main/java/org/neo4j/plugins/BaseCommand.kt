package org.neo4j.plugins

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.file
import java.io.File
import org.neo4j.plugins.logging.disableLogging

/**
 * Common functionality for commands
 * @property json enable json output
 * @property manager plugin manager, can optionally cache and read from local repository
 */
abstract class BaseCommand(help: String = "", name: String? = null) :
    CliktCommand(help, "", name) {
    protected val json by option(help = "Enable JSON output").flag()
    private val localRepository: File? by option(help = "Path to local repository folder (cache)").file()
    /**
     * Lazy, so the local repository option is read only after parsing, on first use.
     */
    protected val manager: PluginManager by lazy {
        localRepository?.let { PluginManager(it.absolutePath) } ?: PluginManager()
    }

    override fun run() {
        // Logging is turned off before exec runs, so it stays off for the whole command.
        if (json) {
            disableLogging()
        }
        exec()
    }

    abstract fun exec()
}

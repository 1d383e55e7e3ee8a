/*
 * Program entry point: builds the Plugin command with five subcommands and parses the arguments.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.core.subcommands

fun main(args: Array<String>) = pluginCommand().main(args)

fun pluginCommand() = Plugin().subcommands(Install(), Remove(), Versions(), ListInstalled(), Info())

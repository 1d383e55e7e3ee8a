/*
 * Top-level CLI command; its own run does nothing.
 */
package org.neo4j.plugins

import com.github.ajalt.clikt.core.CliktCommand

class Plugin : CliktCommand() {
    override fun run() {

    }
}

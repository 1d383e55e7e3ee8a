package org.neo4j.plugins

import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.graph.DependencyVisitor

/**
 * Prints each node's artifact to standard output, indented two spaces per level of depth.
 */
class ConsoleDependencyGraphDumper : DependencyVisitor {
    private var depth = 0

    override fun visitEnter(node: DependencyNode): Boolean {
        println("  ".repeat(depth) + node.artifact)
        depth++
        return true
    }

    override fun visitLeave(node: DependencyNode): Boolean {
        depth--
        return true
    }
}

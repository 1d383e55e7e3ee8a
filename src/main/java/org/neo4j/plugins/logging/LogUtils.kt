/*
 * Silences logging by setting every logger in the Logback context to level OFF.
 */
package org.neo4j.plugins.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory

fun disableLogging() {
    // This cast only succeeds when slf4j is bound to Logback.
    val logContext = LoggerFactory.getILoggerFactory() as LoggerContext
    val loggers = logContext.loggerList

    loggers.stream().forEach{
        it.level = Level.OFF
    }
}

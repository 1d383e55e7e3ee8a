package org.neo4j.plugins.logging

import org.codehaus.plexus.logging.Logger

/**
 * Adapts slf4j loggers to plexus loggers
 */
class PlexusLoggerAdapter(delegate: org.slf4j.Logger) : Logger, org.slf4j.Logger by delegate

/*
 * Keeps one Logger, set by enableLogging and read by subclasses through getLogger.
 */
package org.codehaus.plexus.logging;

/**
 * A minimal stub class.
 */
public
class AbstractLogEnabled {

    private Logger logger;

    protected Logger getLogger() {
        return logger;
    }

    public void enableLogging(Logger logger) {
        this.logger = logger;
    }
}

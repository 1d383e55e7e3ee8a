package org.codehaus.plexus.logging;

/**
 * A minimal stub class.
 */
public
interface Logger {

    /**
     * Only warn and debug exist; no other log levels are available.
     */
    public void warn(String s);
    public void debug(String s);
}

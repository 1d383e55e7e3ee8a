/*
 * Checked exception pairing a message with the Throwable that caused it.
 */
package org.apache.maven.plugin;

public class MojoExecutionException extends Exception {


    public

    MojoExecutionException(String message, Throwable source) {
        super(message, source);
    }


}

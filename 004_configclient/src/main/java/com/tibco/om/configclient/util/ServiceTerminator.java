/*
 * Stops the whole JVM at once with exit status -1.
 */
package com.tibco.om.configclient.util;

public final class ServiceTerminator {

    public static void shutDownApplication() {
        System.exit(-1);
    }
}

/*
 * Stand-in for the InMobi SDK: its internal logger's level switch, which has nothing to do here.
 */
package com.inmobi.commons.core.utilities;

public class Logger {

    public enum InternalLogLevel { INTERNAL }

    public static void a(InternalLogLevel level) {
    }
}

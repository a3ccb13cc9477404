/*
 * Gives access to the java.util.logging logger named "ISS", which Logger.getLogger returns as one
 * shared instance per name.
 */
package com.zenrano.util;

import java.util.logging.Logger;

public class AppLogger {

    private static String dateFormatPattern = "yyyy_MM_dd";

    public static java.util.logging.Logger getLogger() {

        Logger logger = Logger.getLogger("ISS");
        return logger;
    }

    public static void logMessage(String message) {
        Logger logger = getLogger();
    }
}

/*
 * Logging entry points for debug, info and warn, whose bodies do nothing.
 */
package com.zenrano.util;

public class Logger2 {

	public static void debug(String tag, String msg) {
	}

	public static void info(String tag, String msg) {
	}

	public static void warn(String tag, String msg) {
	}

}

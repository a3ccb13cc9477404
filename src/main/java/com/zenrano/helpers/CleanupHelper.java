/*
 * Static cleanup hook with an empty body, so calling it has no effect.
 */
package com.zenrano.helpers;

public class CleanupHelper {

	public static void cleanup() {
	}
}

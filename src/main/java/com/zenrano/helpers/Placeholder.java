package com.zenrano.helpers;

/**
 * Holds a no-op method.
 */
public class Placeholder {
	/**
	 * Has no body; calling it has no effect.
	 */
	public static void placeholder() {
	}
}

/*
 * Exposes a single mutable static integer that any code in the process can read and change.
 */
package com.zenrano.config;

public class SharedCounter extends Object {

    public static int count = 0;
}

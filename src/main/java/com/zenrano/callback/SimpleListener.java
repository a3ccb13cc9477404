/*
 * Single-method callback signalling that some operation finished, with no result.
 */
package com.zenrano.callback;

public interface SimpleListener {
	public void onComplete();
}

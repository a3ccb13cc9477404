/*
 * Single-method callback delivering one string, whose parameter is named url.
 */
package com.zenrano.callback;

public interface StringListener {
	public void onStringReceived(String url);
}

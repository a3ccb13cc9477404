/*
 * Callback contract receiving a raw-typed HashMap once it has loaded.
 */
package com.zenrano.callback;

import java.util.HashMap;

public interface MapListener {
	public void onMapLoaded(HashMap map);
}

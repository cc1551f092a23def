/*
 * Single-method listener, which GameExample implements with a lambda that prints and queues the
 * data.
 */
package com.dalbelio.socialnetwork;

import java.util.HashMap;

/**
 * Implemented by the game: receives a plug-in's result as a data map.
 */
public interface ISocialNetworkCallback {
	void callback(HashMap<String, Object> data);
}

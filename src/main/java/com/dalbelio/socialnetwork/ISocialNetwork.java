/*
 * Contract for a social network plug-in: createImpl takes a settings map, lifecycle calls are
 * forwarded, and connect, share and checkLike take an opaque value that the tests see again under
 * "opaq" in the answer.
 */
package com.dalbelio.socialnetwork;

import android.content.Intent;

import java.util.HashMap;

/**
 * A social network plug-in as the game drives it.
 */
public interface ISocialNetwork {
	void createImpl(HashMap<String, Object> dataCreate);

	void onResume(String urlDeliver);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onStart();

	void onStop();

	void connect(long opaque, ISocialNetworkCallback callback);

	void disconnect();

	void connectAndShare(long opaque, String message, ISocialNetworkCallback callback);

	void share(long opaque, String message, ISocialNetworkCallback callback);

	void checkLike(long opaque, String str);

	boolean isConnect();
}

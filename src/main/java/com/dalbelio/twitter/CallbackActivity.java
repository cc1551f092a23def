/*
 * Receives the browser's OAuth redirect, passes its oauth_verifier to the live TwitterImpl, and
 * closes without showing anything.
 */
package com.dalbelio.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class CallbackActivity extends Activity {
	private static final String TAG = "CallbackActivity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onResume();
        finish();
    }
	
	@Override
    protected void onResume() {
        super.onResume();

		Uri uri = getIntent().getData();
		String oauthVerifier = null;

		if (uri != null) {
			oauthVerifier = uri.getQueryParameter("oauth_verifier");
		}
		// No URI or no parameter leaves the verifier null, which connectTwitter treats as a failed
		// connect unless a share is pending.
		if (TwitterImpl.Initial() != null)
			TwitterImpl.Initial().connectTwitter(oauthVerifier);
		finish();
    }

}

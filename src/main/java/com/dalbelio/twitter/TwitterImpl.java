/*
 * Connects a user to Twitter through twitter4j's browser OAuth flow, posts status updates, and
 * checks whether the user follows a given account, reporting each outcome through callbacks handed
 * in by createImpl. Most state is static: one client, the consumer keys, the pending opaque value
 * and message, and the last instance, which CallbackActivity uses to finish the flow. connect
 * opens the authorization page from a worker thread. The browser redirect, or a later onResume,
 * leads to connectTwitter, which swaps the verifier for an access token kept in private
 * SharedPreferences. createImpl must run first, since it supplies the context, keys and callbacks
 * every other step uses.
 */
package com.dalbelio.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dalbelio.socialnetwork.ISocialNetwork;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;

import java.util.HashMap;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterImpl implements ISocialNetwork {
	public static final String TWITTER_ACCESS_TOKEN = "twitterAccessToken";
	private static final String VERSION_TYPE = "twitterImpl_0.2";
	public static final String TWITTER_TOKEN = TWITTER_ACCESS_TOKEN;
	public static final String TWITTER_SECRET_TOKEN = "tokenSecretTwitter";
	public static final String TWITTER_USER_ID = "facebookUserId";
	
	static boolean connectAndShare = false;
	private static final String TAG = TwitterImpl.class.getSimpleName();
	/**
	 * Caller's token for the current connect or share, echoed back as "opaq"; taskShare resets it
	 * to 0.
	 */
	private static long mOpaque;
	private static Long mOpaqueFollow;
	/**
	 * The pending status text; non-null means isSharing() is true until taskShare clears it.
	 */
	private static String mSharedMsg;
	
	private Context mContext = null;
	private static Twitter mTwitter;
	private static String mConsumerKey;
	private static String mConsumerSecret;
	private static String mTwitterCallbackOauth;

	/**
	 * True between opening the authorization page and connectTwitter, so onResume can treat a
	 * return without a redirect as a failure.
	 */
	private static Boolean mIsSend = false;

	private ISocialNetworkCallback connectTwitterCallback;
	private ISocialNetworkCallback shareTwitterCallback;
	private ISocialNetworkCallback checkLikeTwitterCallback;
	/**
	 * Last instance passed through createImpl; Initial() returns null before that.
	 */
	private static TwitterImpl mTwitterImpl;
	
	public static TwitterImpl Initial() {
		return mTwitterImpl;
	}
	
	private static void Log(String str) {
		Log.e(TAG, str);
	}
	
	public static void setInstance(Twitter twitter) {
		mTwitter = twitter;
	}
	
	public static Twitter getInstance() {
		return mTwitter;
	}

	public static String getConsumerKey() {
		return mConsumerKey;
	}
	
	public static String getConsumerSecret() {
		return mConsumerSecret;
	}
	
	public static long getOpaqueConnect() {
		return mOpaque;
	}

	public static void setOpaqueConnect(long opaque) {
		mOpaque = opaque;
	}

	public static void setSharedMessage(String msg) {
		mSharedMsg = msg;
	}
	
	public static String getSharedMessage() {
		return mSharedMsg;
	}
	
	public static boolean isSharing() {
		return mSharedMsg != null;
	}
	
	/**
	 * Runs on the worker thread from connect and replaces any existing client with a fresh one. A
	 * TwitterException reports failure through connectTwitter(null).
	 */
	private void taskConnect() {
		try {
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey(TwitterImpl.getConsumerKey());
			cb.setOAuthConsumerSecret(TwitterImpl.getConsumerSecret());
			final Configuration configuration = cb.build();

			setInstance(new TwitterFactory(configuration).getInstance());
			// A null suffix from createImpl appends the text "null".
			String callbackUrl = "dalbelio-oauthflow-twitter://callback"+mTwitterCallbackOauth;
			Log("callbackUrl=" + callbackUrl);

			// twitter4j keeps the request token inside this client, so connectTwitter must
			// exchange the verifier on this same instance.
			RequestToken requestToken = getInstance().getOAuthRequestToken(callbackUrl);
			String authorizationUrl = requestToken.getAuthorizationURL();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl));
			// Needed when mContext is not an Activity, and harmless when it is.
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(browserIntent);
			mIsSend = true;
		} catch (TwitterException e) {
			e.printStackTrace();
			mIsSend = false;
			connectTwitter(null);
		}
	}

	/**
	 * Without a client, builds one from the stored tokens, which are empty strings when none are
	 * saved. Any exception counts as a failed share.
	 */
	private void taskShare() {
		Boolean isSharing = false;
		try {
			if (getInstance() == null) {
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());

				String accessToken = settingGet(TwitterImpl.TWITTER_TOKEN);
				String accessTokenSecret = settingGet(TwitterImpl.TWITTER_SECRET_TOKEN);
				twitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
				setInstance(twitter);
			}
			getInstance().updateStatus(TwitterImpl.getSharedMessage());
			isSharing = true;
		} catch (Exception e) {
			isSharing = false;
			e.printStackTrace();
		}
		// Cleared on success and failure alike, so a later connectTwitter no longer diverts into
		// share.
		setSharedMessage(null);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("opaq", getOpaqueConnect());
		data.put("isSharing", isSharing);
		shareTwitterCallback.callback(data);
		setOpaqueConnect(0);
	}

	@Override
	public void createImpl(HashMap<String, Object> dataCreate) {
		mContext = (Context)dataCreate.get("mActivity");
		mTwitterCallbackOauth = (String)dataCreate.get("twitter_callback_oauth");
		mConsumerKey = (String)dataCreate.get("twitter_consumer_key");
		mConsumerSecret = (String)dataCreate.get("twitter_consumer_secret");

		connectTwitterCallback = (ISocialNetworkCallback)dataCreate.get("connectTwitterCallback");
		shareTwitterCallback = (ISocialNetworkCallback)dataCreate.get("shareTwitterCallback");
		checkLikeTwitterCallback = (ISocialNetworkCallback)dataCreate.get("checkLikeTwitterCallback");
		mTwitterImpl = this;
	}

	@Override
	public void onResume(String urlDeliver) {
		// returning from the browser without a callback counts as a failed connect
		if (mIsSend == true)
			connectTwitter(null);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void connect(long opaque, ISocialNetworkCallback callback) {
		TwitterImpl.mOpaque = opaque;
		(new Thread() {
			public void run() {
				taskConnect();
			}
		}).start();
	}

	@Override
	public void disconnect() {
		settingSet(TwitterImpl.TWITTER_TOKEN, null);
		settingSet(TwitterImpl.TWITTER_SECRET_TOKEN, null);
		mTwitter = null;
	}

	@Override
	public void connectAndShare(long opaque, String message, ISocialNetworkCallback callback) {
		connectAndShare = true;
		mSharedMsg = new String(message);
		connect(opaque,null);
	}

	@Override
	public void checkLike(long opaque, final String str) {
		mOpaqueFollow = opaque;
		String accessToken = settingGet(TwitterImpl.TWITTER_TOKEN);
		String accessTokenSecret = settingGet(TwitterImpl.TWITTER_SECRET_TOKEN);
		
		if (getInstance() == null) {
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());

			twitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
			setInstance(twitter);
		}
		
		(new Thread() {
			public void run() {
				try {
					// getScreenName resolves the authenticated user, who is the source; str is the
					// account that must be followed.
					Relationship relationship = getInstance().showFriendship(getInstance().getScreenName(), str);
					if (relationship.isSourceFollowingTarget()) {
						successfulFollow();
					} else {
						errorFollow("user not follow");
					}
				} catch (Exception e) {
					errorFollow("invalid request");
				}
			}
		}).start();
	}

	@Override
	public void share(long opaque, String message, ISocialNetworkCallback callback) {
		mSharedMsg = new String(message);
		TwitterImpl.mOpaque = opaque;
		(new Thread() {
			public void run() {
				taskShare();
			}
		}).start();
	}

	/**
	 * Runs on the worker thread from checkLike, so the callback does too.
	 */
	private void errorFollow(String msg) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("opaq", mOpaqueFollow);
		data.put("msg", msg);
		data.put("isFollow", false);
		checkLikeTwitterCallback.callback(data);
	}
	
	private void successfulFollow() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("opaq", mOpaqueFollow);
		data.put("isFollow", true);
		checkLikeTwitterCallback.callback(data);
	}
	
	@Override
	public boolean isConnect() {
		String tokenObject = settingGet(TwitterImpl.TWITTER_TOKEN);
		return (tokenObject != null && !tokenObject.isEmpty());
	}
	
	@Override
	public void onStop() {
	}


	/**
	 * CallbackActivity calls this with the redirect's verifier; onResume and a failed taskConnect
	 * call it with null. A null verifier with no pending share is reported at once on the caller's
	 * thread. Every other case goes to a worker thread.
	 */
	public void connectTwitter(String oauthVerifier) {
		mIsSend = false;
		if (oauthVerifier == null && !TwitterImpl.isSharing()) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("opaq", TwitterImpl.getOpaqueConnect());
			data.put("isConnect", false);
			connectTwitterCallback.callback(data);
		} else {
			new Thread() {
	            public void run() {
	            	String accessToken = null;
	            	String accessTokenSecret = null;
	        		boolean isConnect = false;
	        		String userId;
	        		try {
	        			// Any failure here, including a missing client, leaves both tokens null
	        			// and the connect failed.
	        			AccessToken token = getInstance().getOAuthAccessToken(oauthVerifier);
	                    accessToken = token.getToken();
	                    accessTokenSecret = token.getTokenSecret();
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        		isConnect = accessToken != null && accessTokenSecret != null;
	        		if (isConnect) {
	        			settingSet(TwitterImpl.TWITTER_TOKEN, accessToken);
	        			settingSet(TwitterImpl.TWITTER_SECRET_TOKEN, accessTokenSecret);
	        			try {
	        				// A connected user whose id lookup fails gets "" as id, while a failed
	        				// connect sends null.
	        				userId = String.valueOf(getInstance().getId());
	        			} catch (Exception e) {
	        				userId = "";
	        			}
	        		} else {
	        			userId = null;
	        		}
	        		// A pending share takes over even after a failed connect, and its outcome then
	        		// arrives only through shareTwitterCallback.
	        		if(TwitterImpl.Initial() != null && TwitterImpl.isSharing()){
	    				TwitterImpl.Initial().share(TwitterImpl.getOpaqueConnect(), TwitterImpl.getSharedMessage(), null);
	    			} else {
		        		HashMap<String, Object> data = new HashMap<String, Object>();
		        		data.put("opaq", TwitterImpl.getOpaqueConnect());
		        		data.put("isConnect", isConnect);
		        		data.put("id", userId);
		        		connectTwitterCallback.callback(data);
	    			}

	            }
	        }.start();
		}
    }
	
	/**
	 * A null or empty value removes the key. commit writes synchronously. Without a context
	 * nothing is stored.
	 */
	private void settingSet(String key, String value) {
		if (mContext == null)
			return;
		SharedPreferences settings = mContext.getSharedPreferences(VERSION_TYPE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (value == null || value.isEmpty()) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	/**
	 * Returns "" both for an absent key and when no context is set.
	 */
	private String settingGet(String key) {
		if (mContext == null)
			return "";
		SharedPreferences settings = mContext.getSharedPreferences(VERSION_TYPE, Context.MODE_PRIVATE);
		return (settings.getString(key, ""));
	}

}

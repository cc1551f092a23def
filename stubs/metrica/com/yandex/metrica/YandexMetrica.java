/*
 * Every static call ends in send, which logs only after activate has set a config with logs
 * enabled; the auto-tracking callbacks forward resume and pause and ignore the other lifecycle
 * events.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Yandex Metrica SDK, which the registry here does not serve. It does the SDK's part short of
 * sending: once activated, each event and each session resume or pause that it would send is written to
 * android.util.Log (tag "YandexMetrica") with the API key, when the config asks for logs.
 */
public final class YandexMetrica {
	private static final String TAG = "YandexMetrica";
	private static YandexMetricaConfig config;
	private static Application tracked;

	private static void send(String what) {
		if (config != null && config.logs)
			Log.i(TAG, "[" + config.apiKey + "] " + what);
	}

	public static void activate(Context context, YandexMetricaConfig config) {
		YandexMetrica.config = config;
		send("activated for " + context.getPackageName());
	}

	/** Tracks each application's sessions once, however often it is called. */
	public static void enableActivityAutoTracking(Application application) {
		if (application == tracked)
			return;
		tracked = application;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				resumeSession(activity);
			}

			public void onActivityPaused(Activity activity) {
				pauseSession(activity);
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public static void reportEvent(String name) {
		send("event " + name);
	}

	public static void reportEvent(String name, String json) {
		send("event " + name + " " + json);
	}

	public static void resumeSession(Activity activity) {
		send("session resumed in " + activity.getLocalClassName());
	}

	public static void pauseSession(Activity activity) {
		send("session paused in " + activity.getLocalClassName());
	}
}

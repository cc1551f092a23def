/*
 * Reports app analytics to Yandex Metrica. init activates the library with an application id and
 * Activity taken from a map, and fills a table that turns internal stat ids into reported event
 * names. The enum-based Event reports purchases as a JSON string, and the string-based Event looks
 * ids up in that table. onResume and onPause drive sessions by hand only below API 14, where
 * activity auto tracking is not enabled.
 */
package com.dalbelio.Metrica;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.dalbelio.iAnalytics.AnalyticsEverething;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.HashMap;

public class YandexMetricaImpl extends AnalyticsEverething {

	Activity m_context;
	/**
	 * Internal stat id to reported event name, filled by init; before init every id takes the "not
	 * present" path.
	 */
	HashMap<String, String> dict = new HashMap<String, String>();
	private static final String TAG = "YandexMetricaImpl";

	private void Log(String msg) {
		Log.e(TAG, msg);
	}

	@Override
	public void init(HashMap<String, Object> dataInit) {
		Log("YandexMetricaImpl: init: >>");
		final String applicationID = (String) dataInit.get("applicationID");
		// The "Context" entry must be an Activity, or this cast throws ClassCastException.
		m_context = (Activity) dataInit.get("Context");

		YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(applicationID).withLogs().build();
		YandexMetrica.activate(m_context.getApplicationContext(), config);
		if (Build.VERSION.SDK_INT >= 14)
			YandexMetrica.enableActivityAutoTracking(m_context.getApplication());

		dict.put("STAT_AD_HINT_CLICKED", "hint_video_button_pressed");
		dict.put("STAT_HINT_USE", "hint_button_pressed");
		dict.put("STAT_CHEST_OPENED", "chest_button_pressed");
		dict.put("STAT_CHEST_VIDEO_CLICKED", "chest_video_button_pressed");
		// This name ends in two underscores because Event(String, String) appends the attribute:
		// "sword" gives "element_opened__sword".
		dict.put("STAT_ELEMENT_OPENED_SHOP_ADS", "element_opened__");
		Log("YandexMetricaImpl: init: " + applicationID);
	}

	@Override
	public boolean Event(Events event, HashMap<String, String> params) {
		if (event == null)
			return false;
		switch (event) {
		case EVENT_BUY_INAPP:
			// если есть ключ, вытаскиваем и отправляем
			if (params.containsKey("InAppName")) {
				String InAppName = params.get("InAppName").toLowerCase();
				// A missing price becomes 0; a non-numeric price throws NumberFormatException out
				// of Event.
				float InAppPrice = (params.get("InAppPrice") == null ? 0 : Float.parseFloat(params.get("InAppPrice")));
				String InAppCurrency = params.get("InAppCurrency");

				// Name "Gems", price "2" and currency "USD" give {"InAppName":"gems",
				// "InAppPrice":"2.0","InAppCurrency":"USD"}, since the price passes through a
				// float; a missing currency prints as null.
				String str = "{\"InAppName\":\"" + InAppName + "\", \"InAppPrice\":\"" + InAppPrice + "\",\"InAppCurrency\":\"" + InAppCurrency + "\"}";
				Log("buyInApp = " + str);
				YandexMetrica.reportEvent("buyInApp", str);
				return true;
			}
			break;
		default:
			break;
		}

		// Every non-null event returns true, including a purchase without "InAppName", which
		// reports nothing.
		return true;
	}

	/**
	 * A known id is reported under its mapped name and then again under the raw id, so it yields
	 * two events; an unknown id yields one. The result is false either way.
	 */
	public boolean Event(String id, String attribute) {

		if (dict.containsKey(id)) {
			Log("Event: " + id + "  " + attribute);
			String eventName = dict.get(id);
			if (id.equals("STAT_ELEMENT_OPENED_SHOP_ADS"))
				eventName += attribute;
			Log("Event_name: " + eventName);
			YandexMetrica.reportEvent(eventName);
		} else {
			Log("not present Event: " + id + "  " + attribute);
		}
		YandexMetrica.reportEvent(id);
		return false;
	}

	public void onResume(Activity activity) {
		Log("onResume");
		// Uses the Activity stored by init, not the argument.
		if (Build.VERSION.SDK_INT < 14)
			YandexMetrica.resumeSession(m_context);
	}

	public void onPause(Activity activity) {
		Log("onPause");
		if (Build.VERSION.SDK_INT < 14)
			YandexMetrica.pauseSession(m_context);
	}
}

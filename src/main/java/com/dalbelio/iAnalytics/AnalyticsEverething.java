/*
 * Abstract analytics plug-in: the game passes init a settings map, then reports each event through
 * Event with string parameters.
 */
package com.dalbelio.iAnalytics;

import java.util.HashMap;

/**
 * An analytics plug-in as the game drives it.
 */
public abstract class AnalyticsEverething {
	public enum Events {
		EVENT_BUY_INAPP
	}

	public abstract void init(HashMap<String, Object> dataInit);

	public abstract boolean Event(Events event, HashMap<String, String> params);
}

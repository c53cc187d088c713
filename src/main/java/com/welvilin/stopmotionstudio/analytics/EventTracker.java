package com.welvilin.stopmotionstudio.analytics;

import com.welvilin.stopmotionstudio.util.Logger;

/** No analytics service is in the project: events are recorded through Logger. */
public class EventTracker {

	private static final EventTracker instance = new EventTracker();

	public static EventTracker getInstance() {
		return instance;
	}

	public void logEvent(String event, String value) {
		Logger.log("Event %s: %s", event, value);
	}
}

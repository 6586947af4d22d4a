// Stand-in for the AIR runtime's Java API (com.adobe.fre), which only the runtime provides.
// setActivity and getStatusEvents are the runtime's own side, for the example and the tests.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext {

	private Activity activity;
	private final List<String[]> statusEvents = new ArrayList<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/**
	 * The runtime's side: the Activity that hosts the AIR application.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Queues an event for ActionScript; may be called from any thread.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		// Only stored here for getStatusEvents; the AIR runtime dispatches it to ActionScript as a
		// StatusEvent.
		synchronized (statusEvents) {
			statusEvents.add(new String[] { code, level });
		}
	}

	/**
	 * The runtime's side: every event sent so far, as {code, level}, in the order sent.
	 */
	public List<String[]> getStatusEvents() {
		synchronized (statusEvents) {
			return new ArrayList<String[]>(statusEvents);
		}
	}
}

/*
 * Robolectric shadow of FlurryAgent. Each logEvent overload appends the event name and its params
 * to logged, then calls the unshadowed method through the reflector, so Flurry still runs. Tests
 * read and clear the static list.
 */
package com.ixmedex.doodlejumpandroid;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the events handed to the real FlurryAgent, then lets it log them (robolectric.properties
 * installs it).
 */
@Implements(FlurryAgent.class)
public class FlurryEvents {
	/**
	 * Static, so it outlives each test unless a test clears it.
	 */
	static final List<Object[]> logged = new ArrayList<Object[]>();

	@Implementation
	protected static FlurryEventRecordStatus logEvent(String event) {
		logged.add(new Object[] { event, null });
		return reflector(Real.class).logEvent(event);
	}

	@Implementation
	protected static FlurryEventRecordStatus logEvent(String event, Map<String, String> params) {
		// The map is copied, so later changes made by the caller don't alter the record.
		logged.add(new Object[] { event, new HashMap<String, String>(params) });
		return reflector(Real.class).logEvent(event, params);
	}

	@ForType(FlurryAgent.class)
	interface Real {
		@Static @Direct
		FlurryEventRecordStatus logEvent(String event);

		@Static @Direct
		FlurryEventRecordStatus logEvent(String event, Map<String, String> params);
	}
}

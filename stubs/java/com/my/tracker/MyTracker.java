// Stand-in for the myTracker analytics SDK (not served): keeps the events the app tracks in memory,
// with only the members the app calls.
package com.my.tracker;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MyTracker {

    private static final MyTrackerParams params = new MyTrackerParams();
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static String sdkKey;

    private MyTracker() {
    }

    public static void initTracker(String key, Application application) {
        sdkKey = key;
    }

    public static MyTrackerParams getTrackerParams() {
        return params;
    }

    public static void trackEvent(String name) {
        events.add(name);
    }

    public static void trackLoginEvent(String userId, String vkConnectId) {
        events.add("login:" + userId);
    }

    public static void trackRegistrationEvent(String userId, String vkConnectId) {
        events.add("registration:" + userId);
    }

    /** The events tracked so far, oldest first. */
    public static List<String> getEvents() {
        return new ArrayList<>(events);
    }
}

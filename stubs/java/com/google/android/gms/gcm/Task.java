// Stand-in for play-services-gcm (not served): com.google.android.gms.gcm.Task, only what the app calls.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    /**
     * Kept as a class so the stub's GcmNetworkManager can start it directly; the library's Task
     * holds the service's class name and returns it from getServiceName.
     */
    final Class<? extends GcmTaskService> service;
    final String tag;
    final Bundle extras;

    Task(Class<? extends GcmTaskService> service, String tag, Bundle extras) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}

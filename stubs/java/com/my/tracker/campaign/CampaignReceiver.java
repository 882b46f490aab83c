// Stand-in for the myTracker SDK's install-referrer receiver (not served): records the referrer
// the app hands it, with only the members the app calls.
package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignReceiver extends BroadcastReceiver {

    private static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            lastReferrer = intent.getStringExtra("referrer");
        }
    }

    /** The referrer of the last install broadcast seen, or null. */
    public static String getLastReferrer() {
        return lastReferrer;
    }
}

// Stand-in for the myTracker SDK's install-referrer receiver (not served): takes the broadcasts the
// app hands it and keeps nothing, with only the members the app calls.
package com.my.tracker.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

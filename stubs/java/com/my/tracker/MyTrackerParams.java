// Stand-in for the myTracker analytics SDK's user parameters (not served): takes the ids the app sets.
package com.my.tracker;

public final class MyTrackerParams {

    public void setOkId(String okId) {
    }

    public void setOkIds(String[] ids) {
    }
}

// Stand-in for the myTracker analytics SDK's user parameters (not served): the ids the app sets.
package com.my.tracker;

public final class MyTrackerParams {

    private String[] okIds;

    public void setOkId(String okId) {
        okIds = okId == null ? null : new String[]{okId};
    }

    public void setOkIds(String[] ids) {
        okIds = ids;
    }

    public String[] getOkIds() {
        return okIds;
    }
}

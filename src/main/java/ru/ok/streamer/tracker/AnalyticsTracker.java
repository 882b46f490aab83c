/*
 * Starts the MyTracker SDK and keeps its params so the signed-in user's id can be attached at
 * start and changed later through setUserId. Until init runs, setUserId does nothing because the
 * stored params are null.
 */
package ru.ok.streamer.tracker;

import android.app.Application;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

public final class AnalyticsTracker {
    private static MyTrackerParams trackerParams;

    public static void init(Application application) {
        MyTracker.initTracker("YOUR_MYTRACKER_SDK_KEY", application);
        MyTrackerParams trackerParameters = MyTracker.getTrackerParams();
        setUserData(trackerParameters, AccountUtils.getUserId(application.getApplicationContext()));
        // The params are stored only after the user data is set, so setUserId never sees params
        // without it.
        trackerParams = trackerParameters;
    }

    private static void setUserData(MyTrackerParams data, String uid) {
        DebugLog.debugFormat("myTracker: set user data: uid=%s", uid);
        // A null uid clears the ids through setOkIds(null) rather than setting a null single id.
        if (uid != null) {
            data.setOkId(uid);
        } else {
            data.setOkIds(null);
        }
    }

    public static void setUserId(String uid) {
        MyTrackerParams data = trackerParams;
        if (data != null) {
            setUserData(data, uid);
        }
    }
}

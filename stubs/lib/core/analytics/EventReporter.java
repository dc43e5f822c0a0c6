// Stand-in for the analytics service, which is not rebuilt here: logs each event.
package lib.core.analytics;

import android.content.Context;
import android.util.Log;

import lib.common.event.EventBuilder.EventParams;

public final class EventReporter {

    private static final String TAG = "EventReporter";

    public static void init(Context context, String publisherId, String appId) {
        Log.i(TAG, "init " + appId);
    }

    public static void reportEvent(Context context, String event, String packageName, EventParams params) {
        Log.i(TAG, event + " " + packageName + " " + params);
    }

    public static void reportAction(Context context, String action, String value) {
        Log.i(TAG, action + " " + value);
    }
}

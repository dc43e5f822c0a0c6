// Stand-in for the shared UI library's activity tracker: the live activities and the current one.
package lib.common.ui.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityTracker {

    private static final List<Activity> activities = new ArrayList<>();
    private static Activity current;

    public static synchronized void attach(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void prepare(Activity activity) {
        current = activity;
    }

    public static synchronized void detach(Activity activity) {
        activities.remove(activity);
        if (current == activity) {
            current = null;
        }
    }

    public static synchronized Activity getCurrent() {
        return current;
    }
}

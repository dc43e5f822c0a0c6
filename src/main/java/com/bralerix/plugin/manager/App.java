/*
 * Application subclass that, at process start, stores itself as a global context, starts one
 * shared background worker thread, sets up analytics, theme, ad and plugin services, reports a
 * launch event and registers receivers. It also runs a one-time first-run install, keyed on a
 * stored version number. Work handed to post runs on the worker thread, which the launch-flag
 * write shares with any other caller. Activities are registered with ActivityTracker from creation
 * to destruction, and low-memory signals are passed to Glide's caches.
 */
package com.bralerix.plugin.manager;

import lib.ads.core.AdManager;
import lib.common.event.EventBuilder.EventParams;
import lib.common.ui.util.ActivityTracker;
import lib.core.analytics.EventReporter;
import lib.core.util.AppInfoUtils;
import lib.core.util.ConfigLoader;
import storage.prefs.core.helper.PrefsHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.cute.cartoon.girl.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.FirstRunInstaller;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.ThemeInitializer;

public class App extends MultiDexApplication {

    /**
     * Runs r off the main thread: on the shared worker looper when a handler is returned,
     * otherwise on a new thread. Null is ignored. Tasks on the worker run one at a time, in
     * posting order.
     */
    public static void post(Runnable r) {
        if (r == null) {
            return;
        }

        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(r);
        } else {
            new Thread(r).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Creates the single worker thread lazily on the first call. Synchronization stops concurrent
     * first calls from starting two threads, and later calls return the same handler.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    private void registerLifecycleCallbacks() {
        // Each activity is attached and prepared with ActivityTracker when it is created and
        // detached when it is destroyed, so attach and detach calls pair up per activity.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.attach(activity);
                ActivityTracker.prepare(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.detach(activity);
            }
        });
    }

    public void reportLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true, so a missing entry counts as a first launch. The first call
        // reports app_launch with the app name and both versions, and later calls report app_start
        // without parameters.
        boolean firstLaunch = prefs.getBoolean("app_launch", true);

        if (firstLaunch) {
            String keyboardPkg = AppInfoUtils.getKeyboardPackage(this);

            EventParams params = new EventParams();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", "" + AppInfoUtils.getAppVersion(this));
            params.put("kbd_version", "" + AppInfoUtils.getPackageVersion(this, keyboardPkg));

            EventReporter.reportEvent(this, "app_launch", getPackageName(), params);

            // The flag is cleared on the worker thread. A call made before that commit completes
            // still sees true and reports app_launch again.
            App.post(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(App.this.getApplicationContext()).edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            EventReporter.reportEvent(this, "app_start", getPackageName(), null);
        }
    }

    private static HandlerThread workerThread;
    private static Handler workerHandler;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getAppContext returns this during the setup calls below.
        instance = this;
        new ConfigLoader.ConfigLoaderBuilder().setEnabled(false);

        // Creates the worker thread before reportLaunch posts to it.
        getWorkerHandler();

        EventReporter.init(this, "YOUR_PUBLISHER_ID", "YOUR_APP_ID");
        ThemeInitializer.init(getApplicationContext());
        AdManager.getInstance().init(getApplicationContext());
        PluginManager.getInstance().init();
        reportLaunch();

        BootReceiver.register(this);
        PackageInstallReceiver.register(this);
        //已安装的version
        int lastVersion = PrefsHelper.getInt(this, "last_version", 0);
        /**
         * check whether user is first access the app
         */
        if (0 == lastVersion) {
            // 0 is also the default for an absent key, so the installer runs on a fresh install.
            // Storing 9 below keeps it from running on later starts.
            FirstRunInstaller installer = new FirstRunInstaller(this);
            installer.install();
        }
        // Writes the current version only when it differs. For example, 0 becomes 9 after the
        // first run, and an older nonzero value is updated without rerunning the installer.
        if (9 != lastVersion) {
            PrefsHelper.putInt(this, "last_version", 9);
        }
        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's memory cache. onTrimMemory passes the level on, so Glide decides how much
        // to trim.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}

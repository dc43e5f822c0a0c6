/*
 * Runs App under Robolectric and checks what its start-up leaves behind: analytics lines captured
 * from the log, launcher shortcut broadcasts, saved preferences and registered receivers. A first
 * start is the one the runner has already performed. A later start is simulated by calling
 * onCreate again on the same instance, after the first start's output has been cleared. Other
 * tests check that activities reach ActivityTracker, that App.post runs tasks on the worker
 * looper, and that memory callbacks empty Glide's bitmap pool.
 */
package com.bralerix.plugin.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import lib.common.ui.util.ActivityTracker;
import storage.prefs.core.helper.PrefsHelper;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Robolectric builds the manifest's application and runs its onCreate before each test, so the
 * first test sees a first start without calling onCreate itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The cast only works because the application Robolectric created is App.
     */
    private final App app = (App) org.robolectric.RuntimeEnvironment.getApplication();

    /**
     * Waits until the worker has run a marker task posted after everything queued so far, and
     * fails after 5 seconds rather than hanging; tests use it before reading state that start-up
     * writes on the worker.
     */
    private static void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        App.post(done::countDown);
        assertTrue(done.await(5, SECONDS));
    }

    /**
     * Joins every message logged under the EventReporter tag, one per line; the analytics stub
     * logs each event as name, package and params, so tests can match a whole event with contains.
     */
    private static String events() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventReporter")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    /**
     * Keeps only the launcher's INSTALL_SHORTCUT broadcasts from everything the application has
     * sent, so other broadcasts do not change the count.
     */
    private List<Intent> shortcutBroadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        sent.removeIf(i -> !"com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()));
        return sent;
    }

    @Test
    public void firstStartReportsLaunchInstallsShortcutAndRegistersReceivers() throws Exception {
        // The params part is the map's toString: name Keyboard Theme, app_version 9 and
        // kbd_version 0, which is what the AppInfoUtils stub returns when the keyboard package is
        // null or not installed.
        assertTrue(events().contains("app_launch " + app.getPackageName()
                + " {name=Keyboard Theme, app_version=9, kbd_version=0}"));
        List<Intent> shortcuts = shortcutBroadcasts();
        assertEquals(1, shortcuts.size());
        // The shortcut's launch intent travels as an extra and must point at MainActivity.
        Intent target = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("Keyboard Theme", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The first start stores the current version, 9, as last_version.
        assertEquals(9, PrefsHelper.getInt(app, "last_version", 0));

        // The app_launch flag is read only after draining, because the test expects worker tasks
        // to write it; the default of true makes a missing key fail as well.
        drainWorker();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_launch", true));

        // Each flag becomes true only if some registered receiver has the right class and filter;
        // the package receiver also needs the package data scheme, because package-added
        // broadcasts carry a package: URI.
        boolean boot = false, packages = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            boot |= wrapper.broadcastReceiver instanceof BootReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_BOOT_COMPLETED);
            packages |= wrapper.broadcastReceiver instanceof PackageInstallReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)
                    && wrapper.intentFilter.hasDataScheme("package");
        }
        assertTrue(boot && packages);
    }

    @Test
    public void laterStartReportsAppStartAndInstallsNothing() throws Exception {
        // Lets the first start's worker tasks finish before clearing, so none of their output
        // lands after the clear.
        drainWorker();
        shadowOf(app).clearBroadcastIntents();
        ShadowLog.clear();

        // Calling onCreate again on the same instance, with the first start's preferences kept,
        // acts as a later launch.
        app.onCreate();

        assertTrue(events().contains("app_start " + app.getPackageName()));
        assertFalse(events().contains("app_launch"));
        assertTrue(shortcutBroadcasts().isEmpty());
    }

    @Test
    public void activitiesReachTheTracker() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Creating the activity is enough to make it the tracker's current one; destroying it
        // clears current because the tracker stub nulls it when the detached activity is the
        // current one.
        assertSame(controller.get(), ActivityTracker.getCurrent());
        controller.destroy();
        assertNull(ActivityTracker.getCurrent());
    }

    @Test
    public void postRunsOnTheWorkerThreadAndDropsNull() throws Exception {
        // A null task is posted first; it must neither throw nor keep the next task from running.
        App.post(null);
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        App.post(() -> {
            ranOn.set(Looper.myLooper());
            done.countDown();
        });
        assertTrue(done.await(5, SECONDS));
        // The task must have run on the looper of App's worker handler, not on the test thread.
        assertSame(App.getWorkerHandler().getLooper(), ranOn.get());
    }

    @Test
    public void lowAndTrimMemoryEmptyGlidesPool() {
        BitmapPool pool = Glide.get(app).getBitmapPool();

        // An 8x8 bitmap goes into the pool, and a null from get afterwards shows the callback
        // evicted it; the same check repeats for a trim at the most severe level.
        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));

        pool.put(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(8, 8, Bitmap.Config.ARGB_8888));
    }
}

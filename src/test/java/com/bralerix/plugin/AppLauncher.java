/*
 * Drives the app end to end under Robolectric, with system properties as the knobs. It may
 * register the keyboard package as launchable, rerun App.onCreate and send a broadcast, then
 * starts MainActivity and follows taps across screens with a stack of activity controllers.
 * Afterwards it prints reported events, the system wallpaper, default preferences and the visible
 * view tree, renders the top screen to a PNG, and ends with the app's trim and low-memory
 * callbacks. installKeyboard and settle are public static so the activity tests reuse them.
 */
package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import lib.common.ui.util.ActivityTracker;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the app under Robolectric, its host, as Android would (the App from the
 * manifest, then MainActivity), draws the screen to target/screen.png and prints what it shows.
 * -Dkeyboard=installed first registers a stand-in keyboard app, so the theme screen shows.
 * -Dtap=install,setAsWallpaperTV taps those views in turn, following the screens they start.
 * -Dstarts=2 starts the app again first; -Dbroadcast=boot or -Dbroadcast=PACKAGE sends the boot or
 * that package's package-added broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    /** Registers a stand-in keyboard app with a launcher activity. */
    public static void installKeyboard() {
        // The package comes from the PluginManager singleton and is null until init has run, so
        // init must come before this call.
        String pkg = PluginManager.getInstance().getKeyboardPackage();
        ComponentName launcher = new ComponentName(pkg, pkg + ".Launcher");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A launcher activity with a MAIN/LAUNCHER filter makes getLaunchIntentForPackage return
        // non-null, which is how PluginManager decides the keyboard is installed.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /** Runs the main looper and lets Glide's and the blur's threads deliver, for a bounded time. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms looper time plus a 25 ms real sleep give one second of virtual
        // time and at least half a second of wall time. That lets results posted from background
        // threads land on the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    @Test
    public void start() throws Exception {
        // The runner builds the application class named in the manifest, so this cast expects that
        // class to be App.
        App app = (App) RuntimeEnvironment.getApplication();
        if ("installed".equals(System.getProperty("keyboard"))) {
            installKeyboard();
        }
        // starts=N calls onCreate N-1 more times; with the default of 1 the body never runs, and
        // the receiver listing below shows what those calls registered.
        for (int i = 1; i < Integer.getInteger("starts", 1); i++) {
            settle();
            app.onCreate();
        }
        // Each runtime-registered receiver is listed with only the first action of its filter.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            System.out.println("receiver " + receiver.broadcastReceiver.getClass().getSimpleName()
                    + " for " + receiver.intentFilter.getAction(0));
        }
        String broadcast = System.getProperty("broadcast", "");
        if (!broadcast.isEmpty()) {
            // Any value other than boot is taken as a package name and sent as package-added with
            // a package: URI, the form PackageInstallReceiver reads.
            app.sendBroadcast("boot".equals(broadcast) ? new Intent(Intent.ACTION_BOOT_COMPLETED)
                    : new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + broadcast)));
            settle();
            // This is null when the broadcast started nothing, for instance when the package did
            // not match.
            System.out.println("after the broadcast, started " + shadowOf(app).getNextStartedActivity());
        }
        Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        // setup runs create, start, postCreate, resume and visible, so the first screen is fully
        // shown before any tap.
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        // An empty tap property splits into a single empty string, which the check below skips.
        for (String id : System.getProperty("tap", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            Activity activity = screens.peek().get();
            System.out.println("tap " + id);
            // Ids are looked up by resource entry name in the app package; an unknown name yields
            // 0, which matches no view, so the click fails on a null view.
            activity.findViewById(activity.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
            settle();
            // This is the next recorded activity start, or null when the tap started nothing.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                System.out.println("started " + next);
                // The covered screen pauses and stops, as it would when another activity comes in
                // front.
                screens.peek().pause().stop();
                // An intent aimed at one of this app's classes builds a new controller with that
                // intent, so extras such as source reach the new activity. Store and keyboard
                // intents, which have no component or a foreign one, only stop and resume the
                // current screen.
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    screens.push(Robolectric.buildActivity(type, next).setup());
                } else {
                    // another app, a host here, came to the front: the user comes back from it
                    screens.peek().restart().resume();
                }
            }
            // A finished activity, such as WallpaperActivity after setting the wallpaper, is torn
            // down, and the one below it restarts and resumes as on back navigation.
            if (screens.peek().get().isFinishing()) {
                System.out.println("finished " + screens.peek().get().getLocalClassName());
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
            settle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventReporter")) {
            System.out.println("event: " + item.msg);
        }
        // The shadow keeps the bitmap passed to setBitmap, so this shows whether WallpaperActivity
        // applied one.
        System.out.println("wallpaper: " + shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        System.out.println("prefs: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        View root = screens.peek().get().getWindow().getDecorView();
        print(((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0), "");
        // The decor view is sized by the 360dp by 640dp qualifiers, and NATIVE graphics mode makes
        // the draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, so a target directory must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn to target/screen.png; current activity " + ActivityTracker.getCurrent());
        // the user leaves: the host trims memory
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onLowMemory();
        System.out.println("memory trimmed");
    }

    /**
     * Prints shown views depth first, with two spaces per level, plus the id's entry name, a
     * TextView's text or an ImageView's drawable; a hidden group cuts off its whole subtree.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        // getResourceEntryName throws for ids that are not resource ids, such as those from
        // View.generateViewId.
        String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String what = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof ImageView ? " " + ((ImageView) view).getDrawable() : "";
        System.out.println(indent + view.getClass().getSimpleName() + name + what);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

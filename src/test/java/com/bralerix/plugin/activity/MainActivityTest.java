/*
 * Checks MainActivity's two screens under Robolectric with real drawing. Without a launchable
 * keyboard it checks the install screen and the store intent; with one it checks the theme screen,
 * its pointing finger and ripples, anchors chosen from preferences, re-attachment and URL images.
 * The helpers read results off the view tree: the rule the finger is placed below, a pixel probe
 * for ripples, and a reflective count of animator listeners. Preferences and the started-activity
 * queue persist within a test, so the order of clicks and assertions in each test matters.
 */
package com.bralerix.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import storage.prefs.core.helper.PrefsHelper;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikeyboard.theme.cute.cartoon.girl.R;
import com.bralerix.plugin.AppLauncher;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup brings the activity to resumed, so the preview work in onResume has already run when
     * this returns.
     */
    private ActivityController<MainActivity> start(String source) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("source", source);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static View screen(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * RelativeLayout keeps rules in an array indexed by verb; the BELOW slot holds the id of the
     * view the finger sits under, or 0 when unset.
     */
    private static int fingerAnchor(Activity activity) {
        View finger = activity.findViewById(R.id.finger);
        return ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW];
    }

    private static void assertShowsImages(Activity activity) {
        for (int id : new int[] {R.id.keyboard_screenshot, R.id.iv_bg_blur, R.id.ic_icon}) {
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
    }

    /** Whether a ripple shows on the button's plain top edge within two seconds. */
    static boolean ripples(View button) {
        // Forty rounds of 50 ms make the two seconds. Each round redraws the button into a new
        // bitmap and reads the pixel 4 px down at its horizontal middle; that edge is otherwise
        // opaque 0xFFD81B60, so any other colour means a ripple is painted over it. A button not
        // yet laid out has width 0, and createBitmap throws.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Bitmap drawn = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
            button.draw(new Canvas(drawn));
            if (drawn.getPixel(button.getWidth() / 2, 4) != 0xFFD81B60) {
                return true;
            }
        }
        return false;
    }

    /** How many listeners the view's finger animator holds. */
    static int fingerListeners(View view, String animatorField) throws Exception {
        // getDeclaredField finds only fields declared on the view's own class, not inherited ones,
        // and the field must hold a non-null animator.
        Field field = view.getClass().getDeclaredField(animatorField);
        field.setAccessible(true);
        return ((ValueAnimator) field.get(view)).getListeners().size();
    }

    private static boolean previewInflated(Activity activity) {
        // The preview layout counts as inflated when rlPreview's second child is a TextView.
        return ((ViewGroup) activity.findViewById(R.id.rlPreview)).getChildAt(1) instanceof TextView;
    }

    @Test
    public void withoutKeyboardTheInstallScreenShowsAndInstallOpensTheStore() throws Exception {
        MainActivity activity = start("push").get();
        AppLauncher.settle();
        assertTrue(screen(activity) instanceof PreviewInstallView);
        assertNull(activity.findViewById(R.id.finger));
        assertShowsImages(activity);
        assertTrue(previewInflated(activity));

        // Without the keyboard, install opens the store at the market URL for the keyboard
        // package, and apply_kb stays false because only the launch branch writes it.
        activity.findViewById(R.id.install).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bralerix.keyboard", store.getDataString());
        assertFalse(PrefsHelper.getBoolean(app, "apply_kb"));

        // The wallpaper button starts WallpaperActivity inside the app and forwards the source the
        // screen was opened with.
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        Intent wallpaper = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        assertEquals("push", wallpaper.getStringExtra("source"));
    }

    @Test
    public void withKeyboardTheThemeScreenPointsAtInstallThenAtWallpaper() throws Exception {
        AppLauncher.installKeyboard();
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        AppLauncher.settle();
        assertTrue(screen(activity) instanceof PreviewThemeView);
        assertShowsImages(activity);
        assertTrue(previewInflated(activity));
        View finger = activity.findViewById(R.id.finger);
        assertEquals(View.VISIBLE, finger.getVisibility());
        // On a fresh start the finger sits below ic_icon and the install button ripples.
        assertEquals(R.id.ic_icon, fingerAnchor(activity));
        assertTrue(ripples(activity.findViewById(R.id.install)));

        // a tap on the preview installs too
        activity.findViewById(R.id.rlPreview).performClick();
        Intent keyboard = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bralerix.keyboard", keyboard.getComponent().getPackageName());
        // With apply_kb now set, the next pause and resume are expected to move the finger below
        // install_container and the ripple to the wallpaper button.
        assertTrue(PrefsHelper.getBoolean(app, "apply_kb"));

        controller.pause().resume();
        assertEquals(R.id.install_container, fingerAnchor(activity));
        assertTrue(ripples(activity.findViewById(R.id.setAsWallpaperTV)));
        // A count of one after pause and resume shows that restarting the preview does not add
        // another listener to fingerAnimator.
        assertEquals(1, fingerListeners(screen(activity), "fingerAnimator"));
    }

    @Test
    public void theFingerStillRipplesAfterTheScreenIsDetachedAndAttachedAgain() throws Exception {
        AppLauncher.installKeyboard();
        ActivityController<MainActivity> controller = start(null);
        AppLauncher.settle();
        View view = screen(controller.get());
        ViewGroup content = (ViewGroup) view.getParent();
        // Removing and re-adding the screen detaches and reattaches it; the ripple must still
        // start after the next resume.
        content.removeView(view);
        content.addView(view);
        controller.pause().resume();
        assertTrue(ripples(view.findViewById(R.id.install)));
    }

    @Test
    public void fingerRulesFollowDescriptionSourceAndAppliedState() throws Exception {
        AppLauncher.installKeyboard();
        PrefsHelper.putBoolean(app, "apply_kb", true);
        PrefsHelper.putBoolean(app, "apply_wallpaper", true);

        // both applied: the wallpaper is offered again
        MainActivity activity = start(null).get();
        // Starting with both flags set clears apply_wallpaper.
        assertFalse(PrefsHelper.getBoolean(app, "apply_wallpaper"));
        assertEquals(R.id.install_container, fingerAnchor(activity));

        // A splash source wins over the applied state: the finger returns below ic_icon, and the
        // source is passed on to WallpaperActivity.
        MainActivity fromSplash = start("splash").get();
        assertEquals(R.id.ic_icon, fingerAnchor(fromSplash));
        fromSplash.findViewById(R.id.setAsWallpaperTV).performClick();
        assertEquals("splash", shadowOf(app).getNextStartedActivity().getStringExtra("source"));

        PreviewThemeView view = (PreviewThemeView) screen(fromSplash);
        // After a restart, a non-empty install description moves the finger below the description
        // view.
        view.setInstallDescription("Tap to apply");
        view.restartPreview();
        assertEquals(R.id.description, fingerAnchor(fromSplash));
    }

    @Test
    public void urlScreenshotAndLogoLoadThroughGlide() throws Exception {
        AppLauncher.installKeyboard();
        MainActivity activity = start(null).get();
        AppLauncher.settle();
        PreviewThemeView view = (PreviewThemeView) screen(activity);
        ImageView screenshot = (ImageView) activity.findViewById(R.id.keyboard_screenshot);
        ImageView logo = (ImageView) activity.findViewById(R.id.ic_icon);
        Drawable oldLogo = logo.getDrawable();

        // A 40 by 20 solid blue PNG in the cache directory, given as a file URI, lets Glide load a
        // URL without network access.
        File image = new File(app.getCacheDir(), "remote.png");
        Bitmap blue = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view.setKeyboardScreenshotImageUrl(Uri.fromFile(image).toString());
        view.setLogo(Uri.fromFile(image).toString());
        AppLauncher.settle();

        Bitmap shown = ((BitmapDrawable) screenshot.getDrawable()).getBitmap();
        // A blue centre pixel proves the URL image replaced the screenshot resource.
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertNotSame(oldLogo, logo.getDrawable());
        // The URL logo is expected with 8 px top padding and a non-zero intrinsic width, that is,
        // a real decoded image.
        assertEquals(8, logo.getPaddingTop());
        assertNotEquals(0, logo.getDrawable().getIntrinsicWidth());
    }
}

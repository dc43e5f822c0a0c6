/*
 * Runs WallpaperActivity through setup and lets background work settle. It then checks that the
 * view saved wallpaper.jpg and shows it, that the finger sits below the description and the
 * install button ripples, and that a pause and resume leave one listener on the view's animator
 * field. Finally it checks that install sets a 360-pixel-wide system wallpaper, records
 * apply_wallpaper and finishes.
 */
package com.bralerix.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import storage.prefs.core.helper.PrefsHelper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ikeyboard.theme.cute.cartoon.girl.R;
import com.bralerix.plugin.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperActivityTest {

    @Test
    public void showsTheSavedWallpaperAndSetsItOnInstall() throws Exception {
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
        WallpaperActivity activity = controller.get();
        AppLauncher.settle();

        // The view writes this file itself, and setWallpaper later decodes the same path.
        assertTrue(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").length() > 0);
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_bg_blur)).getDrawable());
        View finger = activity.findViewById(R.id.finger);
        assertEquals(View.VISIBLE, finger.getVisibility());
        assertEquals(R.id.description, ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        View install = activity.findViewById(R.id.install);
        assertTrue(MainActivityTest.ripples(install));
        controller.pause().resume();
        // This reads a field named animator on the wallpaper view's class, not the fingerAnimator
        // of the theme screen.
        assertEquals(1, MainActivityTest.fingerListeners(MainActivityTest.screen(activity), "animator"));

        // The click calls setWallpaper synchronously, so the wallpaper, the flag and the finishing
        // state can all be checked right away.
        install.performClick();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(360, wallpaper.getWidth());
        assertTrue(PrefsHelper.getBoolean(activity, "apply_wallpaper"));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Inflates the wallpaper install view and wires both its install button and its preview tap to
 * setWallpaper. setWallpaper decodes wallpaper.jpg from the app's external files directory, gives
 * it to WallpaperManager, records apply_wallpaper in preferences and finishes. onResume and
 * onPause forward to the view's resume and pause.
 */
package com.bralerix.plugin.activity;

import storage.prefs.core.helper.PrefsHelper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ikeyboard.theme.cute.cartoon.girl.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the theme's wallpaper and sets it as the system wallpaper on install.
 */
public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.activity_wallpaper, null);
        setContentView(wallpaperView);
        View.OnClickListener onInstall = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper();
            }
        };
        wallpaperView.setOnInstallListener(onInstall);
        wallpaperView.setOnPreviewInstallListener(onInstall);
    }

    /** Sets the wallpaper.jpg that the view saved, then leaves. */
    private void setWallpaper() {
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        try {
            // The preference is written only when setBitmap does not throw; on IOException the
            // failure is logged and the flag keeps its previous value.
            WallpaperManager.getInstance(this).setBitmap(BitmapFactory.decodeFile(file.getPath()));
            PrefsHelper.putBoolean(this, "apply_wallpaper", true);
        } catch (IOException e) {
            Log.w("WallpaperActivity", "wallpaper not set", e);
        }
        // This runs whether or not the wallpaper was set, so a failed attempt still closes the
        // screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pause();
    }
}

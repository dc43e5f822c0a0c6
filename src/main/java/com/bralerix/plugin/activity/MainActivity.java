/*
 * Chooses one of two screens when the activity is created. If the keyboard package resolves to a
 * launch intent, it inflates the theme preview; otherwise it inflates the install preview. Either
 * view gets the same source extra, logo, screenshot and install listener. Only one view field is
 * set per instance, and onResume and onPause test themeView for null to drive the matching
 * preview: restart and stop for the theme screen, resume and reset for the install screen.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.cute.cartoon.girl.R;
import com.bralerix.plugin.manager.PluginManager;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher: the theme screen when the keyboard app is installed, else the install screen.
 */
public class MainActivity extends Activity {

    /**
     * onCreate assigns exactly one of themeView and installView; the lifecycle methods below rely
     * on the other staying null.
     */
    private PreviewThemeView themeView;
    private PreviewInstallView installView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One listener serves the install button on both screens and the preview tap on the theme
        // screen.
        View.OnClickListener onInstall = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PluginManager.getInstance().install(MainActivity.this);
            }
        };
        // This is null when the starting intent carries no source extra, and it is handed to the
        // view as it is.
        String source = getIntent().getStringExtra("source");

        if (PluginManager.getInstance().isKeyboardInstalled(this)) {
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.activity_theme, null);
            setContentView(themeView);
            themeView.ensureThemePreview();
            themeView.setSource(source);
            themeView.setLogo(R.drawable.ic_launcher);
            themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            themeView.setOnInstallListener(onInstall);
            themeView.setOnPreviewInstallListener(onInstall);
        } else {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.activity_install, null);
            setContentView(installView);
            installView.ensureThemePreview();
            installView.setSource(source);
            installView.setLogo(R.drawable.ic_launcher);
            installView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            installView.setOnInstallListener(onInstall);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (themeView != null) {
            themeView.restartPreview();
        } else {
            installView.resumePreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (themeView != null) {
            themeView.stopPreview();
        } else {
            installView.resetPreview();
        }
    }
}

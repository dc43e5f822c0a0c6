/*
 * Builds a launcher INSTALL_SHORTCUT broadcast whose target is an ACTION_MAIN intent for
 * MainActivity, named with the app_name string and using ic_launcher as its icon, and sends it
 * from the held context.
 */
package com.bralerix.plugin.receiver;

import android.content.Context;
import android.content.Intent;

import com.ikeyboard.theme.cute.cartoon.girl.R;
import com.bralerix.plugin.activity.MainActivity;

/**
 * Asks the launcher for a home-screen shortcut to the theme.
 */
public class FirstRunInstaller {

    private final Context context;

    public FirstRunInstaller(Context context) {
        this.context = context;
    }

    public void install() {
        Intent launch = new Intent(context, MainActivity.class);
        launch.setAction(Intent.ACTION_MAIN);

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
        // Nothing is recorded here, so the same request goes out on every call to install.
        context.sendBroadcast(shortcut);
    }
}

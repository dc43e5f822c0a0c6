/*
 * Starts MainActivity in a new task when a package-added broadcast names the keyboard package that
 * PluginManager holds; register sets up the filter at runtime.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.manager.PluginManager;

/**
 * Opens the theme once the keyboard app it plugs into has been installed.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI as data, and a filter with no data scheme
        // matches only intents without data, so without this line nothing would arrive.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String added = intent.getData().getSchemeSpecificPart();
        if (added.equals(PluginManager.getInstance().getKeyboardPackage())) {
            Intent main = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting one from it needs the new-task
            // flag.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }
}

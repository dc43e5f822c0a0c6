package com.bralerix.plugin.manager;

import lib.core.util.AppInfoUtils;
import storage.prefs.core.helper.PrefsHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Knows the keyboard app that this theme plugs into: whether it is installed, and how to get the
 * user to it.
 */
public class PluginManager {

    private static PluginManager instance;
    private String keyboardPackage;

    /**
     * Created on first use. The method is synchronized, so concurrent first calls get one
     * instance.
     */
    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * This must run before the other methods; until then keyboardPackage is null.
     */
    public void init() {
        keyboardPackage = AppInfoUtils.getKeyboardPackage(App.getAppContext());
    }

    public String getKeyboardPackage() {
        return keyboardPackage;
    }

    public boolean isKeyboardInstalled(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(keyboardPackage) != null;
    }

    /**
     * Opens the keyboard app when it is installed and remembers that the theme was applied;
     * otherwise opens the keyboard's store page.
     */
    public void install(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(keyboardPackage);
        if (launch != null) {
            context.startActivity(launch);
            // The applied flag is set only when the keyboard app opens, never when the store does.
            PrefsHelper.putBoolean(context, "apply_kb", true);
        } else {
            Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + keyboardPackage));
            // NEW_TASK lets the store open from a context that is not an activity.
            store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(store);
        }
    }
}

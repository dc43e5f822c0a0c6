/*
 * Reports a boot event, tagged with this app's package name, each time a registered instance
 * receives ACTION_BOOT_COMPLETED. register does that registration at runtime with a filter for
 * that single action.
 */
package com.bralerix.plugin.receiver;

import lib.core.analytics.EventReporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.registerReceiver(new BootReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventReporter.reportEvent(context, "boot", context.getPackageName(), null);
    }
}

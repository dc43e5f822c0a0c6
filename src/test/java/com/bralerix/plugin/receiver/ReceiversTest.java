/*
 * Sends package-added and boot broadcasts through the application and checks what the app's
 * receivers do with them. Each send is followed by idling the main looper, where Robolectric
 * delivers broadcasts to registered receivers. Results are read from the shadow's queue of started
 * activities or from the EventReporter stub's log lines.
 */
package com.bralerix.plugin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bralerix.plugin.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keyboardInstallOpensTheThemeAndOtherPackagesDoNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // Without idling, the broadcast would still be queued and the null below would prove
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Of the two package names sent, only this one makes the receiver open MainActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.bralerix.keyboard")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a receiver's context, not from
        // an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootReportsBoot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventReporter")) {
            // The trailing null is how string concatenation writes a null third argument into the
            // stub's event, package and params line.
            reported |= item.msg.equals("boot " + app.getPackageName() + " null");
        }
        assertTrue(reported);
    }
}

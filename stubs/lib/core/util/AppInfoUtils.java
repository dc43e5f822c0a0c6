// Stand-in for the shared app-info library: reads the keyboard package from the manifest's
// meta-data and versions from the PackageManager.
package lib.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfoUtils {

    public static String getKeyboardPackage(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("keyboard_package");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAppVersion(Context context) {
        return getPackageVersion(context, context.getPackageName());
    }

    /** 0 for a package that is null or not installed. */
    public static int getPackageVersion(Context context, String packageName) {
        if (packageName == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

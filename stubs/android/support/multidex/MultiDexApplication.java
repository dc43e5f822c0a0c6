// Stand-in for the multidex support library (not served here): a plain Application, since the
// host loads every class without it.
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the support library's class, this never calls MultiDex.install.
 */
public class MultiDexApplication extends Application {
}

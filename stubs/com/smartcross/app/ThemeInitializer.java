// Stand-in for the promotion SDK, which is not rebuilt here: does nothing.
package com.smartcross.app;

import android.content.Context;

public final class ThemeInitializer {

    public static void init(Context context) {
    }
}

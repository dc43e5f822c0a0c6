// Stand-in for the ad service, which is not rebuilt here: shows no ads.
package lib.ads.core;

import android.content.Context;

public final class AdManager {

    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}

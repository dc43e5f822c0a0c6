// Host fix, for tests and the start only: Robolectric 4.18.1's WallpaperManager shadow names this
// SDK 36 class, which SDK 35 lacks; without it WallpaperManager cannot load under Robolectric.
package android.app.wallpaper;

/**
 * No members are needed; only the class has to resolve.
 */
public final class WallpaperDescription {
}

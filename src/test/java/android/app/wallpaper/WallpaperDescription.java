package android.app.wallpaper;

/**
 * Test-only: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in a method
 * signature, and the SDK 35 framework jar lacks it, so WallpaperManager fails to load without it.
 * Nothing uses it on SDK 35.
 */
public final class WallpaperDescription {
}

package com.dalteno.rainbowclockwidget;

/**
 * Values shared within the app's process by the settings screens and the live wallpaper services.
 */
class Constants {

    /**
     * Seconds after which a live wallpaper pauses, indexed by the preference
     * "wallpaper_live_keep_alive". Index 4 never pauses. R.array.wallpaper_live_keep_alive_strings
     * holds the label of each entry.
     */
    static final int[] KEEP_ALIVE_TIME = {10, 30, 60, 300, 0};

    private static long timeLiveWallpaperSettingsChanged = 0;
    /**
     * Starts above 0, the value a lava blobs engine holds before it has built its colours, so a
     * freshly started engine builds them on its first frame.
     */
    private static long lastTimeColorUpdate = 1;

    static synchronized void setLiveWallpaperSettingsChanged() {
        timeLiveWallpaperSettingsChanged = nextTime(timeLiveWallpaperSettingsChanged);
    }

    static synchronized long getTimeLiveWallpaperSettingsChanged() {
        return timeLiveWallpaperSettingsChanged;
    }

    static synchronized void setLastTimeColorUpdate() {
        lastTimeColorUpdate = nextTime(lastTimeColorUpdate);
    }

    static synchronized long getLastTimeColorUpdate() {
        return lastTimeColorUpdate;
    }

    /**
     * The current time, or one more than the last value when the clock has not moved on, so that
     * every call gives a new value.
     */
    private static long nextTime(long last) {
        return Math.max(last + 1, System.currentTimeMillis());
    }
}

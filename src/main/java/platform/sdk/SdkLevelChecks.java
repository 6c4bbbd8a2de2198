package platform.sdk;

import android.os.Build;

/** Provides helpers for Android SDK. */
public final class SdkLevelChecks {
    /**
     * True when the running device's API level is at least level; the named checks below use this
     * comparison.
     */
    private static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /** Check Android API Level */
    public static boolean isApi21OrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** Check whether the device runs Android 5.0 (Lollipop) or later. */
    public static boolean isLollipopOrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** Check whether the device runs Android 6.0 (Marshmallow) or later. */
    public static boolean isMarshmallowOrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.M);
    }
}

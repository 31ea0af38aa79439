package com.elvalio.itelmobiledialer.util;

/**
 * Keeps whether a screen of the app is in front; the screens report their resume and leave.
 */
public final class ForegroundTracker {

    /**
     * Set by activityResumed and cleared by activityLeaving; only the last call counts.
     */
    private static boolean activityVisible;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityLeaving() {
        activityVisible = false;
    }
}

package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

    /**
     * Convert seconds to minutes and get whole minutes. For example, from 230s,
     * get 3 min.
     */
    public static int getWholeMinutes(final int seconds) {
        // Truncates toward zero, so -90 gives -1.
        return (int) TimeUnit.SECONDS.toMinutes(seconds);
    }

    /**
     * Convert seconds to minutes and get remaining seconds. For example, from
     * 230s, get 50s which is the remaining seconds.
     */
    public static int getRemainingSeconds(final int seconds) {
        // Java % keeps the sign of the dividend, so -90 gives -30.
        return seconds % (int) TimeUnit.MINUTES.toSeconds(1);
    }

    /**
     * Convert minutes and seconds to total seconds.
     */
    public static int getTotalSeconds(final int minutes, final int seconds) {
        // The long result is cast to int, so more than Integer.MAX_VALUE / 60 minutes wraps.
        return (int) TimeUnit.MINUTES.toSeconds(minutes) + seconds;
    }
}

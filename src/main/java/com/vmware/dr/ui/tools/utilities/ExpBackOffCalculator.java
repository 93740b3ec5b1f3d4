/*
 * Hands out random backoff intervals in milliseconds-like units from a window that widens on each
 * call, up to a fixed cap of 2^17 = 131072.
 */
package com.vmware.dr.ui.tools.utilities;

import java.security.SecureRandom;

/**
 * Utility class for binary exponential backoff.
 */
public final class ExpBackOffCalculator {

    private static final int MIN_INCREMENTS = 11;
    private static final int MAX_INCREMENTS = 17;

    private static final long MIN_INTERVAL = (long)Math.pow(2.0, MIN_INCREMENTS);
    private static final long MAX_INTERVAL = (long)Math.pow(2.0, MAX_INCREMENTS);

    private long _minInterval = MIN_INTERVAL;
    /**
     * The first window is [2048, 8192).
     */
    private long _maxInterval = (long)Math.pow(2.0, 13);

    private final SecureRandom _rand = new SecureRandom();

    /**
     * @return the next exponential backoff interval
     */
    public synchronized long nextBackOffInterval() {
        // Windows run [2048,8192), [6144,16384), [10240,32768), [14336,65536); on the fifth call
        // the max is 131072, so this and every later call return 131072.
        if (_maxInterval >= MAX_INTERVAL || _minInterval >= _maxInterval) {
            return MAX_INTERVAL;
        }

        // bounds
        final long currentMin = _minInterval;
        final long currentMax = _maxInterval;

        // random number
        final int delta = (int)(currentMax - currentMin);
        final int random = _rand.nextInt(delta);

        // increment for next time
        increment();

        // backoff time
        return currentMin + random;
    }

    private void increment() {
        _maxInterval *= 2;
        // The lower bound grows by 4096 per call, while the upper bound doubles.
        _minInterval += (2 * MIN_INTERVAL);
    }

}

package com.vmware.dr.ui.tools.utilities.threadcontexthelpers;

import com.vmware.dr.ui.tools.utilities.ContextApplier;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;
import org.slf4j.MDC;

public final class LogContextSetter {

    /**
     * Class to set/unset the Logging Context
     */
    private static final class LogContextApplier implements ContextApplier {

        private final String _key;
        private final Object _value;

        private LogContextApplier(final String key, final Object value) {
            // A null or empty key fails here with IllegalArgumentException.
            Validate.notEmpty(key, "key");
            this._key = key;
            this._value = value;
        }

        @Override
        public Object apply() {
            // The previous value is returned so undo can put back exactly what was there before.
            final String prev = MDC.get(this._key);
            if (this._value == null) {
                MDC.remove(this._key);
            } else {
                MDC.put(this._key, this._value.toString());
            }
            return prev;
        }

        @Override
        public void undo(final Object prev) {
            // A null prev means the key was absent before apply, so it is removed rather than set
            // to null.
            if (prev == null) {
                MDC.remove(this._key);
            } else {
                MDC.put(this._key, (String) prev);
            }
        }

        @Override
        public boolean isApplied() {
            final String current = MDC.get(this._key);
            if (this._value != null) {
                // The comparison is against the stored string. For a value that is not a String,
                // equals normally returns false, so apply runs every time.
                return this._value.equals(current);
            }
            return current == null;
        }
    }

    /**
     * Method to create a MDC Applier
     *
     * @param key
     *            The key that defines the MDC
     * @param value
     *            The value of the MDC
     * @return returns a MDC Applier
     */
    public static ContextApplier createApplier(final String key, final Object value) {
        return new LogContextApplier(key, value);
    }

    /**
     * Method to run the task using the Log Applier
     *
     * @param task
     *            The task to be run as part of the Log Applier
     * @param key
     *            The key that represents the Log
     * @param value
     *            The value of the Log
     * @return Callable<T> is returned
     */
    public static <T> Callable<T> withLogContext(final Callable<T> task, final String key, final String value) {
        // The applier is built when the wrapper is created, so a bad key fails then. The MDC
        // change happens only while the returned task runs, on the thread that runs it.
        final ContextApplier logApplier = new LogContextApplier(key, value);
        return () -> ThreadContext.extendContext(task, logApplier);
    }

    /**
     * Method to run the task using the Log Applier
     *
     * @param task
     *            The task to be run as part of the Log Applier
     * @param key
     *            The key that represents the Log
     * @param value
     *            The value of the Log
     * @return Runnable is returned
     */
    public static Runnable withLogContext(final Runnable task, final String key, final String value) {
        final ContextApplier logApplier = new LogContextApplier(key, value);
        return () -> ThreadContext.extendContext(task, logApplier);
    }

    /**
     * Method to access the MDC by its key
     *
     * @param key
     *            The key associated with the MDC
     * @return returns a MDC by its key
     */
    public static String get(final String key) {
        // Reads the MDC of the calling thread only.
        return MDC.get(key);
    }
}

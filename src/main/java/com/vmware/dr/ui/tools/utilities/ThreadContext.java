package com.vmware.dr.ui.tools.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class represents context of the Thread, which is managed from ThreadLocal
 *
 * Context presented as tree, which is allows to create a new Children with new
 * Context
 *
 * ContextApplier inside Thread Context applied before task execution and undone
 * after task is finished.
 */
public final class ThreadContext {
    /**
     * Helper class to store the Context
     */
    private final static class Invoker {
        private final Object _toUnset;
        private final ThreadContext _th;

        Invoker(final ThreadContext th) {
            // apply runs inside the constructor, so an Invoker exists only when apply returned
            // normally. It keeps the returned previous value for undo.
            this._toUnset = th.set();
            this._th = th;
        }

        void doUnset() {
            this._th.unset(this._toUnset);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadContext.class);
    private static final ContextApplier EMPTY_APPLIER = new ContextApplier() {
        @Override
        public Object apply() {
            return null;
        }

        @Override
        public void undo(final Object prev) {
        }

        @Override
        public boolean isApplied() {
            // Reporting true keeps execute from applying or undoing the empty root.
            return true;
        }
    };
    private static final ThreadContext EMPTY = new ThreadContext(null, EMPTY_APPLIER);
    private static final ThreadLocal<ThreadContext> CURRENT = ThreadLocal.withInitial(EMPTY::copy);

    private final ContextApplier _applier;
    private final ThreadContext _parent;
    private ThreadContext _child;

    private static <T> Callable<T> wrap(final Runnable run) {
        return () -> {
            run.run();
            return null;
        };
    }

    /**
     * Method to get a copy of the root of the current context
     *
     * @return returns a copy of the root of the current context
     */
    public static ThreadContext get() {
        return CURRENT.get().copy();
    }

    /**
     * Method to set the passed in root of a context and run the task using the given
     * root
     *
     * @param task
     *            The task to be run as part of the passed in root
     * @param root
     *            The passed in root of the context
     * @throws Exception
     *             if there is an error
     * @return The result of the task
     */
    public static <T> T setupContext(final Callable<T> task, final ThreadContext root) throws Exception {
        // The previous context is restored in finally, so nested setupContext calls unwind
        // correctly and the thread ends up as it was, even on failure. The whole chain from root
        // is applied.
        final ThreadContext current = CURRENT.get();
        CURRENT.set(root);
        try {
            return root.execute(task);
        } finally {
            CURRENT.set(current);
        }
    }

    /**
     * Method to set the passed in appliers and run the task using the given
     * appliers
     *
     * @param task
     *            The task to be run as part of the passed in appliers
     * @param applier
     *            The passed in appliers of the context
     * @throws Exception
     *             if there is an error
     * @return The result of the task
     */
    public static <T> T setupContext(final Callable<T> task, final ContextApplier applier) throws Exception {
        return setupContext(task, new ThreadContext(null, applier));
    }

    /**
     * Method to set the passed in appliers and run the task using the given
     * appliers
     *
     * @param task
     *            The task to be run as part of the passed in appliers
     * @param applier
     *            The passed in appliers of the context
     */
    public static void setupContext(final Runnable task, final ContextApplier applier) {
        // RuntimeExceptions pass through unchanged. Checked exceptions are converted by
        // Exceptions.getRuntimeException, since Runnable cannot declare them.
        try {
            setupContext(wrap(task), applier);
        } catch (final RuntimeException re) {
            throw re;
        } catch (final Exception exc) {
            throw Exceptions.getRuntimeException(exc);
        }
    }

    /**
     * Method to set the passed in root of a context and run the task using the given
     * root
     *
     * @param task
     *            The task to be run as part of the passed in root
     * @param root
     *            The passed in root of the context
     */
    public static void setupContext(final Runnable task, final ThreadContext root) {
        try {
            setupContext(wrap(task), root);
        } catch (final RuntimeException re) {
            throw re;
        } catch (final Exception exc) {
            throw Exceptions.getRuntimeException(exc);
        }
    }

    /**
     * Method to extend a root context and run the task as part of the extended root
     *
     * @param task
     *            The task to be run as part of the extended root
     * @param applier
     *            The applier method that adds the root
     * @throws Exception
     *             if there is an error
     * @return The result of the task
     */
    public static <T> T extendContext(final Callable<T> task, final ContextApplier applier) throws Exception {
        // The new applier is appended at the end of the current chain. Only the chain from that
        // new node is executed, so the ancestors are not applied again here. The finally block
        // detaches the node even when the task throws.
        final ThreadContext child = CURRENT.get().addChild(applier);
        try {
            return child.execute(task);
        } finally {
            child.remove();
        }
    }

    /**
     * Method to extend a root context and run the task as part of the extended root
     *
     * @param task
     *            The task to be run as part of the extended root
     * @param applier
     *            The applier method that adds the root
     */
    public static void extendContext(final Runnable task, final ContextApplier applier) {
        try {
            extendContext(wrap(task), applier);
        } catch (final RuntimeException re) {
            throw re;
        } catch (final Exception exc) {
            throw Exceptions.getRuntimeException(exc);
        }
    }

    private ThreadContext(final ThreadContext parent, final ContextApplier applier) {
        // The applier must not be null. A null parent marks a root.
        Validate.notNull(applier, "applier");
        this._parent = parent;
        this._applier = applier;
    }

    /**
     * Each node holds at most one child, so the context is a single chain and a new applier always
     * goes to the deepest node.
     */
    private ThreadContext addChild(final ContextApplier applier) {
        if (this._child == null) {
            final ThreadContext child = new ThreadContext(this, applier);
            this._child = child;
            return child;
        }
        return this._child.addChild(applier);
    }

    /**
     * Detaching also drops any deeper nodes, because the parent's _child is cleared. A root has no
     * parent, so removing it does nothing. A second removal is logged, not thrown.
     */
    private void remove() {
        if (this._parent != null) {
            if (this._parent._child != this) {
                LOGGER.error("Already removed", new IllegalStateException());
                return;
            }
            this._parent._child = null;
        }
    }

    private <T> T execute(final Callable<T> task) throws Exception {
        return execute(task, this);
    }

    /**
     * Walks the chain from tc down through each _child and applies every applier that is not
     * already applied. If isApplied throws, the node is logged and skipped without being applied.
     * If apply throws, no Invoker is recorded, so that node is never undone. Only appliers that
     * actually ran are pushed onto the stack.
     */
    private static <T> T execute(final Callable<T> task, final ThreadContext tc) throws Exception {
        final List<Invoker> stack = new ArrayList<>();
        for (ThreadContext local = tc; local != null; local = local._child) {
            try {
                if (local.isApplied()) {
                    continue;
                }
            } catch (final Exception exc) {
                LOGGER.warn("Failed to apply context '{}'", local, exc);
                continue;
            }
            try {
                stack.add(new Invoker(local));
            } catch (final Exception exc) {
                LOGGER.warn("Failed to apply context '{}'", local, exc);
            }
        }

        try {
            return task.call();
        } finally {
            // Undo runs in reverse order of apply. A later applier that changed the same state as
            // an earlier one is restored first, so each undo sees the value its own apply
            // replaced. A failing undo is logged and does not stop the rest. Any exception from
            // the task still propagates afterwards.
            for (int i = stack.size() - 1; i >= 0; i--) {
                final Invoker inv = stack.get(i);
                try {
                    inv.doUnset();
                } catch (final Exception exc) {
                    LOGGER.warn("Failed to unset context '{}'", inv._th, exc);
                }
            }
            stack.clear();
        }
    }

    private boolean isApplied() {
        return this._applier.isApplied();
    }

    private Object set() {
        return this._applier.apply();
    }

    private void unset(final Object prev) {
        this._applier.undo(prev);
    }

    /**
     * Only a root can be copied, so get() throws IllegalStateException if a non-root context was
     * ever passed to setupContext. The nodes are new but the appliers are shared.
     */
    protected ThreadContext copy() {
        if (this._parent != null) {
            throw new IllegalStateException("Cloning supported on root only.");
        }
        return copy(null);
    }

    private ThreadContext copy(final ThreadContext parent) {
        final ThreadContext result = new ThreadContext(parent, this._applier);
        if (this._child != null) {
            result._child = this._child.copy(result);
        }
        return result;
    }

    @Override
    public String toString() {
        return "ThreadContext{_applier=" + this._applier + '}';
    }
}

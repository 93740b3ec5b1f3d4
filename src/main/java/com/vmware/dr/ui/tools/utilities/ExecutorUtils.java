/*
 * Provides two shared thread pools, a general pool and a scheduled pool, each with 16 threads.
 * Both are wrapped so that every task they receive runs with the ThreadContext of the thread that
 * submitted it. Each wrapper captures ThreadContext.get() when a task is handed in. The worker
 * later runs the task through ThreadContext.setupContext with that captured context. Pool threads
 * are daemon threads named from a prefix and a counter. Task failures are logged in afterExecute,
 * and a JVM shutdown hook shuts both pools down.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorUtils.class);

    /**
     * Used as both the core and the maximum size of the general pool, so that pool has a fixed
     * size.
     */
    private static final int EXEC_CORE_SIZE = 16;
    private static final int SCHED_EXEC_CORE_SIZE = 16;

    /**
     * Forwards lifecycle and status calls unchanged. Every task passed to execute, submit,
     * invokeAll or invokeAny is wrapped first, so callers only ever hand the delegate wrapped
     * tasks.
     */
    private static class ThreadContextExecutor implements ExecutorService {

        private final ExecutorService _delegate;

        ThreadContextExecutor(ExecutorService delegate) {
            Validate.notNull(delegate, "delegate");
            _delegate = delegate;

        }

        @Override
        public final void execute(Runnable command) {
            _delegate.execute(wrap(command));
        }

        @Override
        public final void shutdown() {
            _delegate.shutdown();
        }

        /**
         * The returned list holds the wrapped tasks as the delegate queued them, not the objects
         * the caller passed in.
         */
        @Override
        public final List<Runnable> shutdownNow() {
            return _delegate.shutdownNow();
        }

        @Override
        public final boolean isShutdown() {
            return _delegate.isShutdown();
        }

        @Override
        public final boolean isTerminated() {
            return _delegate.isTerminated();
        }

        @Override
        public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return _delegate.awaitTermination(timeout, unit);
        }

        @Override
        public final <T> Future<T> submit(Callable<T> task) {
            return _delegate.submit(wrap(task));
        }

        @Override
        public final <T> Future<T> submit(Runnable task, T result) {
            return _delegate.submit(wrap(task), result);
        }

        @Override
        public final Future<?> submit(Runnable task) {
            return _delegate.submit(wrap(task));
        }

        @Override
        public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
            return _delegate.invokeAll(wrap(tasks));
        }

        @Override
        public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
            return _delegate.invokeAll(wrap(tasks), timeout, unit);
        }

        @Override
        public final <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
            return _delegate.invokeAny(wrap(tasks));
        }

        @Override
        public final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return _delegate.invokeAny(wrap(tasks), timeout, unit);
        }
    }

    /**
     * Keeps a second reference to the same delegate, typed as ScheduledExecutorService, so the
     * scheduling methods can forward without a cast; the inherited methods use the base class
     * field.
     */
    private static final class ThreadContextScheduledExecutor extends ThreadContextExecutor implements ScheduledExecutorService {

        private final ScheduledExecutorService _delegate;

        ThreadContextScheduledExecutor(ScheduledExecutorService delegate) {
            super(delegate);
            _delegate = delegate;
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return _delegate.schedule(wrap(command), delay, unit);
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            return _delegate.schedule(wrap(callable), delay, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command,  long initialDelay, long period, TimeUnit unit) {
            // The command is wrapped once, so every repetition of a periodic task runs with the
            // same captured context object rather than a fresh copy per run.
            return _delegate.scheduleAtFixedRate(wrap(command), initialDelay, period, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command,  long initialDelay, long delay, TimeUnit unit) {
            return _delegate.scheduleWithFixedDelay(wrap(command), initialDelay, delay, unit);
        }

    }

    /**
     * The context is captured on the calling thread when the task is wrapped, that is at
     * submission, not when a worker picks the task up. A null task fails here with
     * IllegalArgumentException, before anything reaches the delegate.
     */
    private static <T> Callable<T> wrap(final Callable<T> task) {
        Validate.notNull(task, "task");
        final ThreadContext current = ThreadContext.get();
        return () -> ThreadContext.setupContext(task, current);
    }

    private static Runnable wrap(final Runnable task) {
        Validate.notNull(task, "task");
        final ThreadContext current = ThreadContext.get();
        return () -> ThreadContext.setupContext(task, current);
    }

    /**
     * One context is captured for the whole batch, and each task runs on its own copy of it, since
     * the tasks run at once. The wrapped tasks go into a new list, and the caller's collection is
     * not changed.
     */
    private static <T> Collection<Callable<T>> wrap(final Collection<? extends Callable<T>> tasks) {
        Validate.notNull(tasks, "tasks");
        final ThreadContext current = ThreadContext.get();
        return tasks.stream()
                .map(task -> (Callable<T>) () -> ThreadContext.setupContext(task, current.copy()))
        .collect(Collectors.toList());
    }

    /**
     * A null service fails in the ThreadContextExecutor constructor with IllegalArgumentException.
     */
    public static ExecutorService createThreadContextExecutor(final ExecutorService es) {
       return new ThreadContextExecutor(es);
    }

    public static ScheduledExecutorService createThreadContextScheduledExecutor(final ScheduledExecutorService ses) {
        return new ThreadContextScheduledExecutor(ses);
    }

    /**
     * ThreadFactory so each thread gets a different name.
     */
    public static class ThreadFactoryImpl implements ThreadFactory {
        /**
         * Starts at 1 and is shared by all threads of one factory, so its first thread is named
         * prefix + "-1", the next prefix + "-2", and so on.
         */
        final AtomicInteger nextThread = new AtomicInteger(1);
        final String threadPrefix;
        public ThreadFactoryImpl(String prefix) {
          threadPrefix = prefix + "-%s";
        }
        public Thread newThread(Runnable r) {
          String name = String.format(threadPrefix, nextThread.getAndIncrement());
          Thread t = new Thread(r, name) {
            @Override
            public void setContextClassLoader(ClassLoader classLoader) {
                super.setContextClassLoader(classLoader);
                if (ExecutorUtils.class.getClassLoader() != classLoader) {
                    LOGGER.warn("Overriding classLoader with: '{}'", classLoader, new RuntimeException());
                }
            }
          };
          // Daemon threads do not keep the JVM running once all other threads have ended.
          t.setDaemon(true);
          // A new thread inherits the priority of the thread that creates it, so it is reset to
          // normal here.
          if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
          }
          return t;
        }
      }

    private static final ExecutorService EXEC;
    private static final ScheduledExecutorService SCHED_EXEC;

    static {
        // With core and maximum both 16 and an unbounded queue, the pool never grows past 16
        // threads; extra tasks wait in the queue.
        ThreadPoolExecutor tes =  new ThreadPoolExecutor(
                EXEC_CORE_SIZE, EXEC_CORE_SIZE, // core, max pool size
                60, TimeUnit.SECONDS,   // keep alive time
                new LinkedBlockingQueue<Runnable>(), // unbounded queue
                new ThreadFactoryImpl("dr-config-thread")) {

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // t is set only for exceptions that escape tasks given to execute. submit wraps a
                // task in a Future that keeps its exception, so those failures are not logged
                // here.
                if (t != null) {
                    LOGGER.warn("Topology task finished with error: ", t);
                }
            }
        };

        // Idle threads end after 60 seconds, core threads included, so an idle pool holds no
        // threads.
        tes.allowCoreThreadTimeOut(true);
        EXEC = createThreadContextExecutor(tes);

        ScheduledThreadPoolExecutor ses =  new ScheduledThreadPoolExecutor(
                SCHED_EXEC_CORE_SIZE,
                new ThreadFactoryImpl("dr-config-sched-thread")) {
            // Every task here is a ScheduledFuture that keeps its exception, so t is always null.
            // A task that failed is done, and its error is read from it.
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // A periodic task that finished one run normally is not done, and get on it would
                // block, so only done futures are read.
                if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
                    try {
                        ((Future<?>) r).get();
                    } catch (ExecutionException e) {
                        t = e.getCause();
                    } catch (CancellationException e) {
                        // Cancelled, not failed.
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that get cleared when it threw.
                        Thread.currentThread().interrupt();
                    }
                }
                if (t != null) {
                    LOGGER.warn("Scheduled task finished with error: ", t);
                }
            }
        };
        // Cancelled tasks leave the work queue at once instead of staying there until their delay
        // elapses.
        ses.setRemoveOnCancelPolicy(true);
        SCHED_EXEC = createThreadContextScheduledExecutor(ses);

        // shutdown stops new submissions and lets queued work proceed; the hook does not wait for
        // running tasks to end.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override public void run() {
                EXEC.shutdown();
                SCHED_EXEC.shutdown();
                }
            });
    }

    /**
     * Typed as Executor, so callers get only execute, even though the object is the wrapped
     * ExecutorService.
     */
    public static Executor getExecutor() {
        return EXEC;
    }

    public static ScheduledExecutorService getScheduledExecutor() {
        return SCHED_EXEC;
    }

}

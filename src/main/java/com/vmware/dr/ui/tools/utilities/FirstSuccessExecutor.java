/*
 * Runs every task on the given executor and exposes, through FirstResult, the first task that
 * returns a value. When every task throws, it exposes the exception of the last one to fail. Each
 * task runs inside a TaskAdapter that reports to one shared ResultImpl. The first report wins by a
 * compare-and-set on the task reference and releases a one-shot latch, so every accessor blocks
 * until a winner or total failure exists. Empty task arrays are rejected, since no task would then
 * ever release the latch.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility class that executes multiple tasks and notifies client on first successful completion.
 * Some of the tasks can fail, the overall execution fails only when all of the tasks fail.
 */
public class FirstSuccessExecutor<T> {
    
    private static class TaskException extends RuntimeException {
        
        private static final long serialVersionUID = -3804056528269526911L;

        public TaskException(Throwable cause) {
            super(cause);
        }     
    }
    
    public interface FirstResult<T> {
        
        /**
         * @return task that was completed successfully
         * @throws TaskException if all of the tasks have completed with failure
         */
        <S extends Callable<T>> S getFirstSuccessTask() throws TaskException;
        
        /**
         * @return Result of the first successfully completed task
         * @throws TaskException if all of the tasks have completed with failure
         */
        T get() throws TaskException;
        
        /**
         * @return error of the last failed task
         */
        Exception getError();
    }

    private static class ResultImpl<T> implements FirstResult<T> {

        /**
         * Counted down at most once, by whichever report wins the compare-and-set.
         */
        private CountDownLatch _latch = new CountDownLatch(1);
        /**
         * The compare-and-set on this reference decides the single winner and also guards the
         * writes to _result and _error. Those plain fields are made visible to readers because
         * countDown happens-before a returning await.
         */
        private final AtomicReference<Callable<T>> _taskRef = new AtomicReference<Callable<T>>(null);
        private T _result;
        private Exception _error;
        
        @SuppressWarnings("unchecked")
        @Override
        public <S extends Callable<T>> S getFirstSuccessTask() {
            waitForAdapter();
            if (_error != null) {
                throw new TaskException(_error);
            }
            return (S) _taskRef.get();
        }

        @Override
        public T get() {
            waitForAdapter();
            if (_error != null) {
                throw new TaskException(_error);
            }
            return _result;
        }

        @Override
        public Exception getError() {
            waitForAdapter();
            return _error;
        }
        
        /**
         * On interrupt, restores the thread's interrupt flag and throws the exception converted by
         * Exceptions.getRuntimeException.
         */
        private void waitForAdapter() {
            try {
                _latch.await();
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                throw Exceptions.getRuntimeException(e);
            }
        }
        
        /**
         * Results reported after the first winner are ignored.
         */
        void setResult(Callable<T> task, T result) {
            if (_taskRef.compareAndSet(null, task)) {
                _result = result;
                _latch.countDown();
            }
        }

        void setError(Callable<T> task, Exception error) {
            if (_taskRef.compareAndSet(null, task)) {
                _error = error;
                _latch.countDown();
            }
        }
    };
    
    private class TaskAdapter implements Runnable {

        private final Callable<T> _task;
        
        TaskAdapter(Callable<T> task) {
            _task = task;
        }
        
        @Override
        public void run() {
            try {
                taskComplete(_task, _task.call());
            } catch (Exception e) {
                taskFailed(_task, e);
            }
        }
    }
    
    @SafeVarargs
    public static <T> FirstResult<T> execute(Executor exec, Callable<T>... tasks) {
        if (tasks.length == 0) {
            throw new IllegalArgumentException("tasks");
        }
        // start submits all tasks and returns immediately; the caller blocks only when reading the
        // result.
        return new FirstSuccessExecutor<T>(tasks).start(exec);
    }
    
    private final AtomicInteger _failedTasks = new AtomicInteger(0);
    private final Callable<T>[] _tasks;
    private final ResultImpl<T> _result = new ResultImpl<T>();

    FirstSuccessExecutor(Callable<T>[] tasks) {
        _tasks = tasks;
    }
    
    FirstResult<T> start(Executor exec) {
        // Nothing cancels the other tasks once one succeeds; they run to completion and their
        // outcomes are dropped.
        for (Callable<T> call : _tasks) {
            exec.execute(new TaskAdapter(call));
        }
        return _result;
    }
    
    private void taskComplete(Callable<T> task, T result) {
        _result.setResult(task, result);
    }
    
    private void taskFailed(Callable<T> task, Exception error) {
        // Only the failure that brings the count to the task count reports. With 3 tasks, that is
        // the third failure. If any task succeeds, the count never reaches the total.
        if (_failedTasks.incrementAndGet() == _tasks.length) {
          _result.setError(task, error);
        }
    }
}

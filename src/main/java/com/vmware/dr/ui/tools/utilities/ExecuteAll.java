package com.vmware.dr.ui.tools.utilities;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;

/**
 * Runs tasks on a bounded number of executor workers and streams their results as they finish.
 */
public class ExecuteAll {

   /**
    * the result of a task execution that stores the original task, its result and error.
    *
    * @param <V> the result type
    */
   public static class Result<V> {

      Result(Callable<V> task, V result) {
         this(task, result, null);
      }

      Result(Callable<V> task, Throwable error) {
         this(task, null, error);
      }

      private Result(Callable<V> task, V result, Throwable error) {
         this.task = task;
         this.result = result;
         this.error = error;
      }

      /**
       * @return {@code true} if executing a task ended up with error
       */
      public boolean completedWithError() {
         return error != null;
      }

      /**
       * the executed task
       */
      public final Callable<V> task;
      /**
       * the produced result, {@code null} if the executed task ended up with error
       */
      public final V result;
      /**
       * the exception thrown at execution of a task, or {@code null} if none was thrown
       */
      public final Throwable error;
   }

   /**
    * A thread-safe holder of tasks that hands them out one at a time.
    */
   private static class TaskHolder {

      TaskHolder(Callable<?>[] tasks) {
         Validate.notEmpty(tasks, "tasks");
         _tasks = tasks;
      }

      /**
       * Increments the current index and returns the corresponding task.
       *
       * @return the next task to execute, <code>null</code> if it is exhausted
       */
      Callable<?> nextTask() {
         // getAndIncrement gives each index to exactly one worker, so no task runs twice.
         final int index = _index.getAndIncrement();
         if (index < _tasks.length) {
            return _tasks[index];
         }
         return null;
      }

      private final Callable<?>[] _tasks;
      private final AtomicInteger _index = new AtomicInteger(0);
   }


   /**
    * Each worker runs until task holder is exhausted. It performs the corresponding tasks and submit results to the collection passed into
    * it and close it with the last worker finishing.
    */
   private static class Worker
   implements Runnable {

      /**
       * All workers of one submit call share the same collection, holder and counter.
       */
      Worker(AsyncCollection<Result<?>> results, TaskHolder tasks,
            AtomicInteger runningWorkers) {
         _results = results;
         _tasks = tasks;
         _runningWorkers = runningWorkers;
      }

      @Override
      public void run() {
         Callable<?> next = null;

         while ((next = _tasks.nextTask()) != null) {
            Result result = null;
            try {
               // Exceptions from a task are stored in its Result, so the worker goes on to the
               // next task.
               result = new Result(next, next.call());
            } catch (Exception e) {
               result = new Result<>(next, e);
            }

            _results.add(result);
         }

         // stop the result if all the tasks has been executed
         if (_runningWorkers.decrementAndGet() == 0) {
            _results.close();
         }
      }

      private final AsyncCollection<Result<?>> _results;
      private final TaskHolder _tasks;
      private final AtomicInteger _runningWorkers;
   }

   public ExecuteAll(Executor exec) {
      Validate.notNull(exec, "exec");
      _exec = exec;
   }

   /**
    * Submits a list of tasks for execution and returns a stream of results. The tasks are started with an executor and their results
    * are reported as soon as they finish. Once all tasks have finished, the returned collection gets closed.
    * <p>
    * If a task yields an error, it is reported in its resulting object.
    *
    * @param <T> the task type
    * @param tasks the tasks to execute
    * @return the stream of results
    * @throws RejectedExecutionException if the executor does not support execution of this operation
    * @throws IllegalArgumentException if no tasks are provided
    */
   @SafeVarargs
   public final <T extends Callable<?>> AsyncCollection<Result<?>> submit(T... tasks) {
      // An empty task array is rejected before any worker starts.
      Validate.notEmpty(tasks, "tasks");

      final AsyncCollection<Result<?>> results = new AsyncCollection<>();
      TaskHolder holder = new TaskHolder(tasks);
      // Workers are capped at MAX_THREADS. For example, 12 tasks start 5 workers and 3 tasks start
      // 3.
      int bound = Math.min(MAX_THREADS, tasks.length);

      // The counter starts at the number of workers, not tasks, because each worker decrements it
      // once when done.
      AtomicInteger runningWorkers = new AtomicInteger(bound);
      for (int i = 0; i < bound; i++) {
         _exec.execute(new Worker(results, holder, runningWorkers));
      }

      // This returns at once. Results appear in completion order, not submission order.
      return results;
   }

   public AsyncCollection<Result<?>> submit(Collection<? extends Callable<?>> tasks) {
      Validate.notEmpty(tasks, "tasks");

      // Copy into an array so that workers index a fixed snapshot of the tasks.
      Callable<?>[] copy = new Callable<?>[tasks.size()];
      tasks.toArray(copy);

      return submit(copy);
   }

   private final Executor _exec;

   /**
    * This is a cap per submit call: each call starts its own workers.
    */
   private static final int MAX_THREADS = 5;
}

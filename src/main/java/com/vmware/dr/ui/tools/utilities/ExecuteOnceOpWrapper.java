package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The utility class is used to guarantee that a task is executed at most once, however many threads invoke it concurrently.
 * All clients calling {@code invoke} get the same waiter holding the task's return value or exception.
 *
 * @param <T> return type
 */
public class ExecuteOnceOpWrapper<T> {

   public ExecuteOnceOpWrapper(Callable<T> op) {
      if (op == null) throw new IllegalArgumentException("op");

      _op = op;
   }

   public OperationWaiter<T> invoke() {
      // Execute the operation if it hasn't been invoked yet.
      if (_opExecuted.compareAndSet(false, true)) {
         try {
            _opWaiter.setResult(_op.call());
         }
         catch (Exception e) {
            // The failure is stored in the waiter, not thrown, and op is never run again.
            _opWaiter.setError(e);
         }
      }

      return _opWaiter;
   }

   private final Callable<T> _op;
   private final AtomicBoolean _opExecuted = new AtomicBoolean(false);
   private final OperationWaiter<T> _opWaiter = new OperationWaiter<T>();
}

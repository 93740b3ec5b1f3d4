package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot holder of an operation's outcome. The thread running the operation fills it once with a result or an error,
 * and any number of other threads wait on it.
 *
 * @param <T> result type
 */
public class OperationWaiter<T> {

   /**
    * Stores the operation's result and releases the waiting threads.
    *
    * @param result the result of the operation
    */
   public void setResult(T result) {
      _result = result;
      _done.countDown();
   }

   /**
    * Stores the operation's failure and releases the waiting threads.
    *
    * @param error the exception the operation ended with
    */
   public void setError(Exception error) {
      _error = error;
      _done.countDown();
   }

   /**
    * Blocks until the operation has finished.
    *
    * @return the operation's result
    * @throws RuntimeException the operation's error, as {@link Exceptions#getRuntimeException} turns it into an unchecked
    *       one, or the interrupt of the waiting thread
    */
   public T get() {
      await();
      if (_error != null) {
         throw Exceptions.getRuntimeException(_error);
      }
      return _result;
   }

   /**
    * Blocks until the operation has finished.
    *
    * @return the operation's error, or {@code null} if it ended with a result
    */
   public Exception getError() {
      await();
      return _error;
   }

   /**
    * The latch orders the writes of the setters before the reads of the waiters. An interrupt keeps the thread's
    * interrupt flag set and is rethrown unchecked.
    */
   private void await() {
      try {
         _done.await();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw Exceptions.getRuntimeException(e);
      }
   }

   private final CountDownLatch _done = new CountDownLatch(1);
   private T _result;
   private Exception _error;
}

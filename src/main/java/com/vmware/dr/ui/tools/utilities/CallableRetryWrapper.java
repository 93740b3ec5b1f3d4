package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The utility class is used to guarantee that concurrently run callers execute the task only once and share its result.
 * All callers waiting on a run get the same return value or exception; if the run fails, the next {@code get} call
 * executes the task again.
 *
 * @param <T> return type
 */
public class CallableRetryWrapper<T> {

   private static final Logger LOGGER = LoggerFactory.getLogger(CallableRetryWrapper.class);

   public CallableRetryWrapper(Callable<T> call) {
      Validate.notNull(call, "call");
      _call = call;
   }

   @SuppressWarnings("synthetic-access")
   public T get() {

      OpWrapper wrapper;
      // Loop until a wrapper is installed. The thread whose CAS wins created it, so it is the one
      // marked to run the call.
      while ((wrapper = _opWrapperRef.get()) == null) {
         if (_opWrapperRef.compareAndSet(null, wrapper = new OpWrapper())) {
            break;
         }
      }

      // After a success the wrapper stays installed, so later get calls return the stored result
      // without running the call again.
      return wrapper.invoke();
   }

   /**
    * A wrapped operation that throws exception for the thread failed to execute the operation.
    */
   private class OpWrapper {

      OpWrapper() {
         // The constructor runs in the creating thread, so only that thread's flag is true. It
         // alone runs the call.
         _doRun.set(true);
      }

      T invoke() {
         boolean doRun = _doRun.get();
         // Cleared so that the flag does not stay in the runner thread's thread-local map.
         _doRun.remove();
         if (doRun) {
            try {
               final T result = _call.call();
               _waiter.setResult(result);
               return result;
            } catch (Exception exc) {
               LOGGER.warn("Executing '{}' failed.", _call, exc);
               _waiter.setError(exc);
               // clean up
               _opWrapperRef.lazySet(null);
               throw Exceptions.getRuntimeException(exc);
            }
         }

         // blocks and waits for the operation result
         Exception exc = _waiter.getError();
         if (exc != null) {
            throw Exceptions.getRuntimeException(exc);
         }

         return _waiter.get();
      }

      private final ThreadLocal<Boolean> _doRun = ThreadLocal.withInitial(() -> false);
      private final OperationWaiter<T> _waiter = new OperationWaiter<T>();
   }

   private final Callable<T> _call;
   private final AtomicReference<OpWrapper> _opWrapperRef = new AtomicReference<OpWrapper>(null);
}

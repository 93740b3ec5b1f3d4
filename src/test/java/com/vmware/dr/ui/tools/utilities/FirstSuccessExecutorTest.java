/*
 * Checks FirstSuccessExecutor.execute. When a task succeeds, the result holds its value, the task
 * is reported and there is no error. When every task fails, get throws an exception whose class is
 * named TaskException, and getError gives the error of the task that failed last. No tasks at all
 * is an IllegalArgumentException.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Every test is limited to ten seconds, so a result that never completes fails instead of hanging.
 */
@Timeout(10)
class FirstSuccessExecutorTest {

   @Test
   void firstSuccessWinsOverAFailure() {
      final Callable<String> fails = () -> {
         throw new IOException("down");
      };
      final Callable<String> works = () -> "ok";

      final FirstSuccessExecutor.FirstResult<String> result =
            FirstSuccessExecutor.execute(ExecutorUtils.getExecutor(), fails, works);

      assertEquals("ok", result.get());
      // getFirstSuccessTask returns the same Callable object that succeeded.
      assertSame(works, result.getFirstSuccessTask());
      assertNull(result.getError());
   }

   @Test
   void allFailingIsATaskExceptionWithTheLastError() {
      final IOException lastError = new IOException("last");
      final Callable<String> first = () -> {
         throw new IOException("first");
      };
      final Callable<String> second = () -> {
         throw lastError;
      };
      // One thread runs the tasks in turn, so the second one fails last.
      final ExecutorService inTurn = Executors.newSingleThreadExecutor();
      try {
         final FirstSuccessExecutor.FirstResult<String> result = FirstSuccessExecutor.execute(inTurn, first, second);

         final RuntimeException thrown = assertThrows(RuntimeException.class, result::get);
         // Only the simple class name is checked, since the test does not refer to the
         // TaskException type itself.
         assertEquals("TaskException", thrown.getClass().getSimpleName());
         assertSame(lastError, result.getError());
      } finally {
         inTurn.shutdown();
      }
      // Calling execute with no tasks throws IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> FirstSuccessExecutor.<String>execute(ExecutorUtils.getExecutor()));
   }
}

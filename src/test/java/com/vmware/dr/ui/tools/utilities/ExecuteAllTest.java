/*
 * Runs twelve tasks through ExecuteAll on the shared executor and reads the returned
 * AsyncCollection of Results as they arrive. The iteration ends only after every task has
 * finished. A failing task shows up as a Result carrying its task and error and does not stop the
 * others.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ExecuteAllTest {

   @Test
   @Timeout(10)
   void everyResultStreamsOutAndTheCollectionCloses() {
      final List<Callable<Integer>> tasks = new ArrayList<>();
      // Task n returns n, except task 7, which throws, so eleven distinct results and one error
      // are expected.
      for (int i = 0; i < 12; i++) {
         final int n = i;
         tasks.add(() -> {
            if (n == 7) {
               throw new IOException("seven");
            }
            return n;
         });
      }

      final ExecuteAll executeAll = new ExecuteAll(ExecutorUtils.getExecutor());
      final Set<Object> results = new HashSet<>();
      final List<Throwable> errors = new ArrayList<>();
      // The loop ends only once the last worker closes the collection.
      for (ExecuteAll.Result<?> result : executeAll.submit(tasks)) {
         if (result.completedWithError()) {
            // A failed Result names the very Callable that failed.
            assertSame(tasks.get(7), result.task);
            errors.add(result.error);
         } else {
            results.add(result.result);
         }
      }

      assertEquals(11, results.size());
      assertEquals(1, errors.size());
      assertEquals("seven", errors.get(0).getMessage());
      // An empty task list is rejected with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> executeAll.submit(List.of()));
   }
}

/*
 * Checks ExecuteOnceOpWrapper. invoke runs the wrapped operation once and gives every caller a
 * waiter on that one run, whether the run ends with a result or a failure. A failure is kept and
 * the operation is not run again.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ExecuteOnceOpWrapperTest {

   @Test
   void concurrentInvokersShareOneRun() throws Exception {
      final AtomicInteger runs = new AtomicInteger();
      final CountDownLatch release = new CountDownLatch(1);
      // The operation waits on release so the four invokers overlap. runs numbers each real
      // execution.
      final ExecuteOnceOpWrapper<Integer> once = new ExecuteOnceOpWrapper<>(() -> {
         release.await();
         return runs.incrementAndGet();
      });

      final List<CompletableFuture<Integer>> results = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
         // Each caller blocks in get until the single run completes, so all four see 1.
         results.add(CompletableFuture.supplyAsync(() -> once.invoke().get(), ExecutorUtils.getExecutor()));
      }
      release.countDown();

      for (CompletableFuture<Integer> result : results) {
         assertEquals(1, result.get(5, TimeUnit.SECONDS));
      }
      assertEquals(1, runs.get());
   }

   @Test
   void failureIsKeptAndNotRunAgain() {
      final AtomicInteger runs = new AtomicInteger();
      final IOException failure = new IOException("boom");
      final ExecuteOnceOpWrapper<String> once = new ExecuteOnceOpWrapper<>(() -> {
         runs.incrementAndGet();
         throw failure;
      });

      // get turns the stored IOException into an unchecked exception that has it as cause.
      assertSame(failure, assertThrows(RuntimeException.class, () -> once.invoke().get()).getCause());
      // A second invoke does not run the operation again: getError returns the stored failure, and
      // runs stays at 1.
      assertSame(failure, once.invoke().getError());
      assertEquals(1, runs.get());
   }
}

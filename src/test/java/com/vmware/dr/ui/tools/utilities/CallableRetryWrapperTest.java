/*
 * Checks CallableRetryWrapper. Callers that overlap a run share its result, a successful result is
 * kept for later calls, and a failed run is thrown as a RuntimeException with the checked cause,
 * after which the next call runs the callable again.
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

class CallableRetryWrapperTest {

   @Test
   void concurrentCallersShareOneRun() throws Exception {
      final AtomicInteger runs = new AtomicInteger();
      final CountDownLatch release = new CountDownLatch(1);
      // The callable waits on release so the four callers can overlap one run. Each caller, and
      // the later direct call, must see 1, the number of the first and only execution.
      final CallableRetryWrapper<Integer> wrapper = new CallableRetryWrapper<>(() -> {
         release.await();
         return runs.incrementAndGet();
      });

      final List<CompletableFuture<Integer>> results = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
         results.add(CompletableFuture.supplyAsync(wrapper::get, ExecutorUtils.getExecutor()));
      }
      release.countDown();

      for (CompletableFuture<Integer> result : results) {
         assertEquals(1, result.get(5, TimeUnit.SECONDS));
      }
      assertEquals(1, wrapper.get());
      assertEquals(1, runs.get());
   }

   @Test
   void failedRunIsThrownUncheckedAndRetried() {
      final IOException failure = new IOException("unreachable");
      final AtomicInteger runs = new AtomicInteger();
      final CallableRetryWrapper<String> wrapper = new CallableRetryWrapper<>(() -> {
         if (runs.incrementAndGet() == 1) {
            throw failure;
         }
         return "ok";
      });

      // The first run throws the IOException, which reaches the caller wrapped as unchecked with
      // the same object as its cause.
      assertSame(failure, assertThrows(RuntimeException.class, wrapper::get).getCause());
      // The failure was not kept, so this call runs the callable a second time, and it now returns
      // "ok".
      assertEquals("ok", wrapper.get());
      assertEquals(2, runs.get());
   }
}

/*
 * Checks that executors from ExecutorUtils carry the submitting thread's SLF4J MDC into their
 * tasks. This holds for the shared executor, the scheduled executor, and any executor wrapped with
 * createThreadContextExecutor. The context must be gone once a task ends, and one task's context
 * must not reach another task of the same invokeAll. Also checks how ThreadFactoryImpl names its
 * threads.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;

class ExecutorUtilsTest {

   @Test
   void poolThreadsSeeTheSubmittersLogContext() throws Exception {
      final Callable<String> readOp = () -> MDC.get("op");
      // A single-thread pool means the later check runs on the same thread that ran the task with
      // the context.
      final ExecutorService own = ExecutorUtils.createThreadContextExecutor(Executors.newSingleThreadExecutor());
      try {
         // withLogContext sets op to sync-42 while the lambda submits to each executor, so each
         // task must read the submitter's value on its pool thread.
         final List<String> seen = LogContextSetter.withLogContext(() -> Arrays.asList(
               CompletableFuture.supplyAsync(() -> MDC.get("op"), ExecutorUtils.getExecutor()).get(5, TimeUnit.SECONDS),
               ExecutorUtils.getScheduledExecutor().schedule(readOp, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS),
               own.submit(readOp).get(5, TimeUnit.SECONDS)), "op", "sync-42").call();

         assertEquals(List.of("sync-42", "sync-42", "sync-42"), seen);
         // The same single pool thread runs without the context afterwards.
         assertNull(own.submit(readOp).get(5, TimeUnit.SECONDS));
      } finally {
         own.shutdown();
      }
   }

   @Test
   void tasksOfOneBatchDoNotShareTheirContext() throws Exception {
      final CountDownLatch extended = new CountDownLatch(1);
      final CountDownLatch done = new CountDownLatch(1);
      final ExecutorService pool = ExecutorUtils.createThreadContextExecutor(Executors.newFixedThreadPool(3));
      try {
         // alice runs with a=alice and holds its pool thread until bob is done, so both tasks are
         // live at the same time.
         final Callable<Object> alice = LogContextSetter.withLogContext(() -> {
            extended.countDown();
            return done.await(5, TimeUnit.SECONDS);
         }, "a", "alice");
         final Callable<Object> bob = () -> {
            try {
               extended.await(5, TimeUnit.SECONDS);
               // bob waits until alice's context is set, then submits a task carrying only b=bob,
               // which must not see alice's value. done is counted down in finally so alice ends
               // even if bob fails.
               return LogContextSetter.withLogContext(() -> pool.submit(() -> MDC.get("a")).get(5, TimeUnit.SECONDS), "b", "bob").call();
            } finally {
               done.countDown();
            }
         };

         // invokeAll submits both tasks from the test thread, which has no a. A null from bob's
         // inner task shows that neither the submitter nor the sibling task leaked it. Three
         // threads let alice, bob and the inner task run at once.
         assertNull(pool.invokeAll(List.of(alice, bob)).get(1).get());
      } finally {
         pool.shutdown();
      }
   }

   @Test
   void threadFactoryNamesDaemonThreadsInTurn() {
      final ThreadFactory factory = new ExecutorUtils.ThreadFactoryImpl("worker");
      final Thread first = factory.newThread(() -> { });
      final Thread second = factory.newThread(() -> { });

      // Names are the given prefix, a dash and a number that starts at 1 and rises with each
      // newThread; the threads are daemons.
      assertEquals("worker-1", first.getName());
      assertEquals("worker-2", second.getName());
      assertTrue(first.isDaemon());
   }
}

/*
 * Tests ThreadContext. setupContext applies the given appliers around one task and undoes them
 * afterwards, also when the task throws. extendContext adds appliers to the calling thread's
 * context, and an executor from createThreadContextExecutor carries that context to its pool
 * thread. Another thread's context is not visible, and an applier whose apply throws is skipped.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadContextTest {

   /**
    * This ThreadLocal is set by the ContextApplierImpl instances, and each test expects it to be
    * empty afterwards.
    */
   private static final ThreadLocal<String> STATE = new ThreadLocal<>();

   /**
    * Records its apply and undo calls; never reports itself applied.
    */
   private static ContextApplier recording(String name, List<String> log) {
      return new ContextApplier() {
         @Override
         public Object apply() {
            log.add("apply " + name);
            return null;
         }

         @Override
         public void undo(Object prev) {
            log.add("undo " + name);
         }

         @Override
         public boolean isApplied() {
            return false;
         }
      };
   }

   @Test
   void setupContextAppliesAroundTheTaskAndUndoesAlsoOnFailure() throws Exception {
      // Inside the task STATE reads "in", and after setupContext returns it is unset again.
      assertEquals("in", ThreadContext.setupContext((Callable<String>) STATE::get, new ContextApplierImpl<>(STATE, "in")));
      assertNull(STATE.get());

      // The task's exception reaches the caller unchanged, and the undo still runs.
      assertThrows(IllegalStateException.class, () -> ThreadContext.setupContext((Runnable) () -> {
         throw new IllegalStateException();
      }, new ContextApplierImpl<>(STATE, "in")));
      assertNull(STATE.get());
   }

   @Test
   void nestedExtensionsAreUndoneInReverseOrder() throws Exception {
      final List<String> log = Collections.synchronizedList(new ArrayList<>());
      final ExecutorService pool = ExecutorUtils.createThreadContextExecutor(Executors.newSingleThreadExecutor());
      try {
         // The pool thread applies the whole carried chain in one go.
         ThreadContext.extendContext((Callable<Object>) () -> ThreadContext.extendContext(
               (Callable<Object>) () -> pool.submit(() -> log.add("task")).get(5, TimeUnit.SECONDS),
               recording("inner", log)), recording("outer", log));
      } finally {
         pool.shutdown();
      }

      // Outer and inner are first applied on the test thread by the nested extendContext calls.
      // The same pair is applied again on the pool thread around the task and undone there, inner
      // first. Then each extendContext returns on the test thread and undoes inner, then outer.
      assertEquals(List.of("apply outer", "apply inner",
            "apply outer", "apply inner", "task", "undo inner", "undo outer",
            "undo inner", "undo outer"), log);
   }

   @Test
   void aThreadDoesNotCarryAnotherThreadsContext() throws Exception {
      // entered signals that the other thread is inside its extended context, and release keeps it
      // there while this thread checks.
      final CountDownLatch entered = new CountDownLatch(1);
      final CountDownLatch release = new CountDownLatch(1);
      final Thread other = new Thread(() -> {
         try {
            ThreadContext.extendContext((Callable<Boolean>) () -> {
               entered.countDown();
               return release.await(5, TimeUnit.SECONDS);
            }, new ContextApplierImpl<>(STATE, "other"));
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      });
      other.start();
      try {
         assertTrue(entered.await(5, TimeUnit.SECONDS));
         // ThreadContext.get() on this thread has none of the other thread's appliers, so STATE
         // stays null inside setupContext.
         assertNull(ThreadContext.setupContext((Callable<String>) STATE::get, ThreadContext.get()));
      } finally {
         release.countDown();
         // The join is bounded so a stuck thread cannot hang the test.
         other.join(5000);
      }
   }

   @Test
   void anApplierThatFailsIsSkipped() throws Exception {
      // This applier's apply throws, and its undo fails the test if called, so setupContext must
      // skip it entirely.
      final ContextApplier broken = new ContextApplier() {
         @Override
         public Object apply() {
            throw new IllegalStateException("broken");
         }

         @Override
         public void undo(Object prev) {
            fail("undone without being applied");
         }

         @Override
         public boolean isApplied() {
            return false;
         }
      };

      // The task still runs and returns its value despite the failing applier.
      assertEquals("ran", ThreadContext.setupContext(() -> "ran", broken));
   }
}

/*
 * Checks that wrappers from LogContextSetter set a logging-context key only while the wrapped task
 * runs and then restore the earlier value, and that a bad key fails when the wrapper is built.
 */
package com.vmware.dr.ui.tools.utilities.threadcontexthelpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class LogContextSetterTest {

   @Test
   void setsTheKeyWhileTheTaskRunsAndRestoresItAfter() throws Exception {
      MDC.put("op", "outer");
      try {
         assertEquals("inner", LogContextSetter.withLogContext(() -> MDC.get("op"), "op", "inner").call());
         assertEquals("outer", MDC.get("op"));

         final AtomicReference<String> seen = new AtomicReference<>();
         // The cast selects the Runnable overload of withLogContext.
         LogContextSetter.withLogContext((Runnable) () -> seen.set(MDC.get("op")), "op", "run").run();
         assertEquals("run", seen.get());
         assertEquals("outer", LogContextSetter.get("op"));
      } finally {
         MDC.remove("op");
      }
      // With the key removed first, a null value leaves it absent inside the task, so the call
      // returns null.
      assertNull(LogContextSetter.withLogContext(() -> MDC.get("op"), "op", null).call());
   }

   @Test
   void anEmptyKeyIsRejectedWhenTheWrapperIsMade() {
      // The wrapper is only built here, never called, so the exception must come from
      // withLogContext itself.
      assertThrows(IllegalArgumentException.class, () -> LogContextSetter.withLogContext(() -> null, "", "x"));
   }
}

/*
 * Turns any throwable into an unchecked exception, wrapping checked ones so callers can rethrow
 * them without declaring them.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.Arrays;

public class Exceptions {
   public static RuntimeException getRuntimeException(Throwable e) {
      if (e instanceof RuntimeException) {
         return (RuntimeException) e;
      }
      else {
         return fixStackTrace(new RuntimeException(e.getLocalizedMessage(), e));
      }
   }

   private static <E extends RuntimeException> E fixStackTrace(E e) {
      StackTraceElement[] stackTrace = e.getStackTrace();
      int length = stackTrace.length;
      if (length > 0) {
         // Drops frame zero, which is getRuntimeException itself, so the trace starts at its
         // caller.
         StackTraceElement[] newTrace = Arrays.copyOfRange(stackTrace, 1, length);
         e.setStackTrace(newTrace);
      }
      return e;
   }


}

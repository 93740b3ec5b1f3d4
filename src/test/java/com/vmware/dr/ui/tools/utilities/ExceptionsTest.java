/*
 * Checks getRuntimeException. An unchecked exception comes back as the same object, and a checked
 * one is wrapped with its message and as its cause.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExceptionsTest {

   @Test
   void uncheckedAsItIsCheckedWrappedFromTheCaller() {
      final IllegalStateException unchecked = new IllegalStateException();
      assertSame(unchecked, Exceptions.getRuntimeException(unchecked));

      final IOException checked = new IOException("disk full");
      final RuntimeException wrapped = Exceptions.getRuntimeException(checked);
      assertEquals("disk full", wrapped.getMessage());
      assertSame(checked, wrapped.getCause());
      // The wrapper's stack trace starts at the calling test method, not inside Exceptions.
      assertEquals("uncheckedAsItIsCheckedWrappedFromTheCaller", wrapped.getStackTrace()[0].getMethodName());
   }
}

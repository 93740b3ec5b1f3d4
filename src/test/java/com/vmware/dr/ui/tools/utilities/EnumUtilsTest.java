/*
 * Checks that tryGet returns the constant with the given name, here SECONDS, and returns the given
 * default, DAYS, for a name the enum lacks.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EnumUtilsTest {

   @Test
   void knownNameOrTheDefault() {
      assertEquals(TimeUnit.SECONDS, EnumUtils.tryGet(TimeUnit.class, "SECONDS", TimeUnit.DAYS));
      assertEquals(TimeUnit.DAYS, EnumUtils.tryGet(TimeUnit.class, "fortnights", TimeUnit.DAYS));
   }
}

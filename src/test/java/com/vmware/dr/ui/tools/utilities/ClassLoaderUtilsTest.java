/*
 * Checks that switchLoader sets the thread's context class loader and restoreLoader puts back the
 * loader that was current before the switch.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class ClassLoaderUtilsTest {

   @Test
   void restoreGivesBackTheOriginalLoader() throws Exception {
      final ClassLoader original = Thread.currentThread().getContextClassLoader();
      // An empty URLClassLoader with a null parent is a loader distinct from the original, and it
      // is closed once the test is done with it.
      try (URLClassLoader other = new URLClassLoader(new URL[0], null)) {
         ClassLoaderUtils.switchLoader(other);
         assertSame(other, Thread.currentThread().getContextClassLoader());
         ClassLoaderUtils.restoreLoader();
      }
      assertSame(original, Thread.currentThread().getContextClassLoader());
   }
}

/*
 * Checks that ExpBackOffCalculator's intervals fall in widening ranges over four calls and then
 * stay fixed at 131072.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExpBackOffCalculatorTest {

   @Test
   void intervalsGrowThenStayAtTheMaximum() {
      final ExpBackOffCalculator calculator = new ExpBackOffCalculator();
      // Each pair is an inclusive lower and an exclusive upper bound for one call in turn, so the
      // first interval must lie in [2048, 8192).
      final long[][] ranges = { { 2048, 8192 }, { 6144, 16384 }, { 10240, 32768 }, { 14336, 65536 } };
      for (long[] range : ranges) {
         final long interval = calculator.nextBackOffInterval();
         assertTrue(interval >= range[0] && interval < range[1], interval + " not in " + range[0] + ".." + range[1]);
      }
      assertEquals(131072, calculator.nextBackOffInterval());
      assertEquals(131072, calculator.nextBackOffInterval());
   }
}

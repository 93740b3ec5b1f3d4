/*
 * Checks that 230 seconds splits into 3 whole minutes and 50 remaining seconds, and that 3 minutes
 * and 50 seconds join back to 230.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

   @Test
   void splitsAndJoinsMinutesAndSeconds() {
      assertEquals(3, TimeUtils.getWholeMinutes(230));
      assertEquals(50, TimeUtils.getRemainingSeconds(230));
      assertEquals(230, TimeUtils.getTotalSeconds(3, 50));
   }
}

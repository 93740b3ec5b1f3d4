/*
 * Checks that DrRequestPathAccessor returns the path that was set and returns null after remove.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * DrRequestPathAccessor is deprecated, and the annotation keeps its use here free of warnings.
 */
@SuppressWarnings("deprecation")
class DrRequestPathAccessorTest {

   @Test
   void setGetRemove() {
      DrRequestPathAccessor.set("/api/sites");
      assertEquals("/api/sites", DrRequestPathAccessor.get());
      DrRequestPathAccessor.remove();
      assertNull(DrRequestPathAccessor.get());
   }
}

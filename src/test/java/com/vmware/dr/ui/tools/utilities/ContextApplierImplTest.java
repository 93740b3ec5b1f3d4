/*
 * Tests ContextApplierImpl on a ThreadLocal. apply installs its own value and returns the previous
 * one, undo puts that value back, and isApplied tells whether the applier is in effect. A null on
 * either side means removing the value.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContextApplierImplTest {

   @Test
   void appliesAndRestoresAThreadLocal() {
      final ThreadLocal<String> state = new ThreadLocal<>();
      state.set("host");
      final ContextApplierImpl<String> applier = new ContextApplierImpl<>(state, "own");
      assertFalse(applier.isApplied());

      // apply returns the value it replaced, "host", which the caller must keep and pass to undo.
      final Object prev = applier.apply();
      assertEquals("host", prev);
      assertEquals("own", state.get());
      assertTrue(applier.isApplied());

      applier.undo(prev);
      assertEquals("host", state.get());
      assertFalse(applier.isApplied());
   }

   @Test
   void nullStatesRemoveTheValue() {
      final ThreadLocal<String> state = new ThreadLocal<>();
      state.set("host");
      final ContextApplierImpl<String> clearing = new ContextApplierImpl<>(state, null);

      // With a null own value, apply clears the ThreadLocal, yet isApplied still reports true.
      final Object prev = clearing.apply();
      assertNull(state.get());
      assertTrue(clearing.isApplied());
      clearing.undo(prev);
      assertEquals("host", state.get());

      // undo(null) removes the value rather than restoring one, so get returns null.
      new ContextApplierImpl<>(state, "own").undo(null);
      assertNull(state.get());
   }
}

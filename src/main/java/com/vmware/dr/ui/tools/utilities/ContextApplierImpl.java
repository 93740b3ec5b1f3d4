/*
 * Swaps a fixed value into a thread-local slot and back. apply saves the thread's current value
 * and installs its own value, and undo reinstalls whatever apply returned. A null on either side
 * removes the entry rather than storing null.
 */
package com.vmware.dr.ui.tools.utilities;

import org.apache.commons.lang.Validate;

public final class ContextApplierImpl<STATE_TYPE> implements ContextApplier {

   /**
    * Creates a context applier wrapping a thread local 3rd party component.
    */
   public ContextApplierImpl(ThreadLocal<STATE_TYPE> threadState, STATE_TYPE ownState) {
      Validate.notNull(threadState, "state");

      _threadState = threadState;
      _ownState = ownState;
      _label = "ContextApplierImpl{" +
            "_ownState='" + ownState + '\'' +
            '}';
   }

   @Override
   public Object apply() {

      STATE_TYPE prev = _threadState.get();

      if (_ownState == null) {
         // simply remove the value
         _threadState.remove();
      } else {
         _threadState.set(_ownState);
      }

      // Callers must pass this value back to undo unchanged to restore the earlier state.
      return prev;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void undo(Object prev) {

      if (prev == null) {
         // simply remove the value
         _threadState.remove();
      } else {
         _threadState.set((STATE_TYPE) prev);
      }
   }

   @Override
   public boolean isApplied() {
      // Compares by reference, so an equal but distinct object counts as not applied. With a null
      // own state, this is true whenever get returns null.
      return _threadState.get() == _ownState;
   }

   @Override
   public String toString() {
      return _label;
   }

   private final ThreadLocal<STATE_TYPE> _threadState;
   private final STATE_TYPE _ownState;
   private final String _label;
}

package com.vmware.dr.ui.tools.utilities;

/**
 * Life cycle: <code>apply() <-> undo()</code>
 *
 * Implementations should ensure that :
 *
 * apply should work only after undo and vice versa
 */
public interface ContextApplier {

   /**
    * Applies context data of the <code>3rd party component in use</code> and returns context state of <code>host 3rd party component</code>.
    *
    * @return <code>context state of 3rd party component in use</code>
    */
   Object apply();

   /**
    * Restores context of the <code>host 3rd party component</code>
    */
   void undo(Object prev);

   /**
    * Returns true if this instance was applied
    */
   boolean isApplied();
}

package com.vmware.dr.ui.tools.utilities;

/**
 * The utility interface is used to adapt classes having dispose/close method with the classes/objects that having a dispose/close semantics requirement, and indicates that the objects can be disposed.
 */
public interface Disposable {

   /**
    * The method is to dispose or close an object.
    */
   public void dispose();

   /**
    * Thrown when the server is in the shutdown state.
    */
   public static class ShutDownInProgressException
   extends RuntimeException {
   }
}

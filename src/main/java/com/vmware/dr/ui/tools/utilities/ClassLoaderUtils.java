package com.vmware.dr.ui.tools.utilities;

public class ClassLoaderUtils {

   /**
    * Sets the specified context classloader.
    */
   public static void switchLoader(ClassLoader newLoader) {
      // Only one previous loader is kept per thread. Nested switches overwrite it, so each
      // switchLoader must be paired with restoreLoader.
      PREV_LOADER.set(Thread.currentThread().getContextClassLoader());
      Thread.currentThread().setContextClassLoader(newLoader);
   }

   /**
    * Reverts to the previously set context classloader.
    */
   public static void restoreLoader() {
      // Without a prior switchLoader, the stored value is null and the context loader becomes
      // null.
      Thread.currentThread().setContextClassLoader(PREV_LOADER.get());
      PREV_LOADER.remove();
   }

   private static final ThreadLocal<ClassLoader> PREV_LOADER = new ThreadLocal<ClassLoader>();
}

/*
 * Stores, reads and clears one request path per thread in the SLF4J mapped diagnostic context,
 * under a fixed key.
 */
package com.vmware.dr.ui.tools.utilities;

import org.slf4j.MDC;

@Deprecated
public class DrRequestPathAccessor {

   public static void set(String requestPath) {
      MDC.put(DR_REQ_PATH_KEY, requestPath);
   }

   public static String get() {
      return MDC.get(DR_REQ_PATH_KEY);
   }

   public static void remove() {
      MDC.remove(DR_REQ_PATH_KEY);
   }

   private static final String DR_REQ_PATH_KEY = "drRestApiRequestPath";
}

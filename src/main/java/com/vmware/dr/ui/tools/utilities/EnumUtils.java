package com.vmware.dr.ui.tools.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumUtils {

   /**
    * Returns an enum by name or a default one if it's missing.
    */
   public static <E extends Enum<E>> E tryGet(Class<E> enumClass, String id, E ifMissing) {
      E result = ifMissing;
      try {
         // The name must match a constant exactly. An unknown name is logged and yields ifMissing.
         // A null id throws NullPointerException, which is not caught here.
         result = Enum.valueOf(enumClass, id);
      }
      catch (IllegalArgumentException ex) {
         LOGGER.warn("Invalid value for enum {}: {} ", enumClass.getSimpleName(), id);
      }

      return result;
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(EnumUtils.class);
}

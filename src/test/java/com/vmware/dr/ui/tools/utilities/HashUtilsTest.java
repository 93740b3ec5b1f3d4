/*
 * Checks HashUtils. For plain values, getHashCode matches Arrays.hashCode. Arrays are hashed and
 * compared by their elements, so a primitive array and a boxed array with equal elements match.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HashUtilsTest {

   @Test
   void plainValuesHashLikeArrays() {
      assertEquals(Arrays.hashCode(new Object[] { "a", 1, null }), HashUtils.getHashCode("a", 1, null));
   }

   @Test
   void arraysHashAndCompareByContent() {
      // The Object cast passes each array as one argument instead of as the varargs array.
      assertEquals(HashUtils.getHashCode((Object) new int[] { 1, 2 }), HashUtils.getHashCode((Object) new Integer[] { 1, 2 }));
      assertTrue(HashUtils.areEqual(new int[] { 1, 2 }, new Integer[] { 1, 2 }));
      assertFalse(HashUtils.areEqual(new int[] { 1, 2 }, new int[] { 2, 1 }));
      // Non-array values compare with equals, so distinct String objects with the same text are
      // equal.
      assertTrue(HashUtils.areEqual("a", new String("a")));
      assertFalse(HashUtils.areEqual("a", "b"));
   }
}

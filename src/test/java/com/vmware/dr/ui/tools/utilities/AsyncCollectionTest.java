/*
 * Checks that an AsyncCollection read on a pool thread blocks until the collection is closed.
 * After close, the reader gets the added items in order, and a later add throws
 * IllegalStateException.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncCollectionTest {

   @Test
   void iteratorWaitsForItemsUntilClosed() throws Exception {
      final AsyncCollection<String> items = new AsyncCollection<>();
      final CompletableFuture<List<String>> seen = CompletableFuture.supplyAsync(() -> {
         final List<String> read = new ArrayList<>();
         items.forEach(read::add);
         return read;
      }, ExecutorUtils.getExecutor());

      items.add("a");
      items.add("b");
      // The reader must still be blocked here, because forEach does not return while the
      // collection is open.
      assertFalse(seen.isDone());
      items.close();

      assertEquals(List.of("a", "b"), seen.get(5, TimeUnit.SECONDS));
      assertThrows(IllegalStateException.class, () -> items.add("c"));
   }
}

/*
 * Feeds 1 to 5 to an AsyncConsumer whose delegate throws for 3. The delegate must see the other
 * items in order, handleError must get only the failing item, and consuming must go on after the
 * failure. endOfBatch reports the last item of each batch.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncConsumerTest {

   @Test
   void itemsReachTheDelegateInOrderAndFailuresAreHandled() throws Exception {
      final List<Integer> consumed = Collections.synchronizedList(new ArrayList<>());
      final List<Integer> failed = Collections.synchronizedList(new ArrayList<>());
      final BlockingQueue<Integer> batchEnds = new LinkedBlockingQueue<>();
      final AsyncConsumer<Integer> consumer = new AsyncConsumer<Integer>(item -> {
         if (item == 3) {
            throw new IllegalStateException("three");
         }
         consumed.add(item);
      }) {
         @Override
         protected void handleError(Throwable exc, Integer item) {
            failed.add(item);
         }

         @Override
         protected void endOfBatch(Integer last) {
            batchEnds.add(last);
         }
      };

      for (int i = 1; i <= 5; i++) {
         consumer.accept(i);
      }

      Integer last;
      // Items may arrive in several batches, for example 1..2 and then 3..5, so this polls until a
      // batch ends with 5. A null after five seconds fails the test.
      do {
         last = batchEnds.poll(5, TimeUnit.SECONDS);
         assertNotNull(last);
      } while (last != 5);
      assertEquals(List.of(1, 2, 4, 5), consumed);
      assertEquals(List.of(3), failed);
   }
}

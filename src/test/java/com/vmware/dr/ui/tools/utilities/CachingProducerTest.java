/*
 * Checks that CachingProducer calls the overridden produce at most once per key from the set given
 * to its constructor, even with concurrent callers. A key outside that set throws
 * IllegalArgumentException. A failed produce is kept and rethrown as the same exception object.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CachingProducerTest {

   @Test
   void eachKeyIsProducedOnce() throws Exception {
      final Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();
      final CachingProducer<String, String> producer = new CachingProducer<String, String>(Set.of("a", "b")) {
         @Override
         protected String produce(String key) {
            runs.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
            return key.toUpperCase();
         }
      };

      final List<CompletableFuture<String>> values = new ArrayList<>();
      // Even indexes ask for "a" and odd ones for "b", so four tasks race on each key. Index i
      // expects "A" or "B" to match.
      for (int i = 0; i < 8; i++) {
         final String key = i % 2 == 0 ? "a" : "b";
         values.add(CompletableFuture.supplyAsync(() -> producer.get(key), ExecutorUtils.getExecutor()));
      }
      for (int i = 0; i < 8; i++) {
         assertEquals(i % 2 == 0 ? "A" : "B", values.get(i).get(5, TimeUnit.SECONDS));
      }
      // runs counts produce calls per key; one call each means the other three callers got the
      // stored value.
      assertEquals(1, runs.get("a").get());
      assertEquals(1, runs.get("b").get());
      assertThrows(IllegalArgumentException.class, () -> producer.get("c"));
   }

   @Test
   void failedProduceIsThrownToEveryCaller() {
      final AtomicInteger runs = new AtomicInteger();
      final CachingProducer<String, String> producer = new CachingProducer<String, String>(Set.of("a")) {
         @Override
         protected String produce(String key) {
            runs.incrementAndGet();
            throw new IllegalStateException("down");
         }
      };

      final IllegalStateException first = assertThrows(IllegalStateException.class, () -> producer.get("a"));
      // assertSame shows the second call rethrows the stored exception instead of running produce
      // again, and runs staying at 1 confirms it.
      assertSame(first, assertThrows(IllegalStateException.class, () -> producer.get("a")));
      assertEquals(1, runs.get());
   }
}

package com.vmware.dr.ui.tools.utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Produces each key's value at most once, on the first get. The key set is fixed at construction.
 */
public abstract class CachingProducer<K, V> {

   public CachingProducer(Set<K> keys) {
      Validate.notEmpty(keys, "keys");

      _valueHolderByKey = new HashMap<K, ValueHolder>(keys.size());

      // create a value holder for every key.
      // the key set does not change later, thus it is thread-safe to work with.
      for (final K key : keys) {
         _valueHolderByKey.put(key, new ValueHolder(key));
      }
   }

   /**
    * Returns the value for a given key. Creates the value through the {@code produce} call if it has not been called before.
    *
    * @param key the key to resolve a value for
    * @return the produced value
    * @throws IllegalArgumentException
    *       if the key was not registered at construction
    */
   public V get(K key) {
      Validate.notNull(key, "key");

      ValueHolder vh = _valueHolderByKey.get(key);
      if (vh == null) {
         // Keys not given to the constructor are rejected, not added on demand.
         throw new IllegalArgumentException("Invalid key: " + key);
      }

      return vh.get(key);
   }

   protected abstract V produce(K key) throws Exception;

   private class ValueHolder {

      ValueHolder(K key) {
         Validate.notNull(key, "key");

         _opWrapper = new ExecuteOnceOpWrapper<V>(
               () -> produce(key));
      }

      V get(K key) {
         // The first caller runs produce in its own thread, and every caller gets the same waiter.
         // A failed produce is kept and never retried.
         OperationWaiter<V> waiter = _opWrapper.invoke();

         return waiter.get();
      }

      private final ExecuteOnceOpWrapper<V> _opWrapper;
   }

   private final Map<K, ValueHolder> _valueHolderByKey;
}

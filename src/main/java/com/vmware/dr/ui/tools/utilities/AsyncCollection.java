package com.vmware.dr.ui.tools.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A thread-safe collection of items added after it's created asynchronously. A collection is terminated when it's {@code close} method is invoked.
 * <p>
 * Thread-safe.
 *
 * @param <T> the items type
 */
public class AsyncCollection<T>
implements Iterable<T> {

   /**
    * Each iterator starts at index 0 and sees every item in add order. It blocks in hasNext until
    * more items arrive or the collection closes.
    */
   private class IteratorImpl
   implements Iterator<T> {

      @Override
      public boolean hasNext() {
         if (_index < _iterItems.length) {
            return true;
         }

         // Past the end of the current snapshot, refresh it under the lock. This may block.
         return updateIterItems(_index);
      }

      @SuppressWarnings("unchecked")
      @Override
      public T next() {
         if (!hasNext()) {
            throw new NoSuchElementException();
         }
         return (T) _iterItems[_index++];
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }

      private int _index;
   }

   @Override
   public Iterator<T> iterator() {
      return new IteratorImpl();
   }

   /**
    * Adds a item to this collection.
    * @param item the item to add
    * @throws IllegalStateException if the collection has been closed
    */
   public void add(Object item) {
      synchronized (_lock) {
         if (_closed) {
            throw new IllegalStateException("closed");
         }
         _availItems.add(item);
         _lock.notifyAll();
      }
   }

   /**
    * Closes this collection. The collection cannot be modified after it is closed.
    * No further items can be added. If any consumer waits for items in an empty collection,
    * the consumer will be released with an empty response.
    */
   public void close() {
      synchronized (_lock) {
         if (_closed) {
            return;
         }
         _closed = true;
         _lock.notifyAll();
      }
   }

   /**
    * Updates the array of items for iteration.
    *
    * @param fromIndex
    *       the index from which to copy items
    * @return
    *       <code>true</code> if there is an element for the specified index;
    *       <code>false</code> if the collection is closed and the specified index exceeds the current element bound
    */
   private boolean updateIterItems(final int fromIndex) {
      if (fromIndex < 0) {
         throw new IllegalArgumentException("fromIndex");
      }

      synchronized (_lock) {
         // Loop because close also wakes waiters, and a wakeup can be spurious. The condition must
         // be checked again each time.
         while (fromIndex >= _iterItems.length) {
            if (fromIndex < _availItems.size()) {
               // Take a full snapshot so that iterators read it without the lock. Every iterator
               // shares this one array.
               _iterItems = _availItems.toArray();
               break;
            }

            if (_closed) {
               return false;
            }

            try {
               // Woken by add or close, since both call notifyAll on the same lock.
               _lock.wait();
            } catch (InterruptedException exc) {
               // Restore the interrupt flag before rethrowing unchecked, because Iterator methods
               // cannot throw InterruptedException.
               Thread.currentThread().interrupt();
               throw new RuntimeException(exc);
            }
         }
      }

      return true;
   }

   private final Object _lock = new Object();
   private final List<Object> _availItems = new ArrayList<Object>();
   /**
    * Volatile so that the fast path in hasNext sees the latest snapshot without taking the lock.
    */
   private volatile Object[] _iterItems = new Object[0]; // a copy of the available items used for iteration
   private volatile boolean _closed = false;
}

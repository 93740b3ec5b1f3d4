package com.vmware.dr.ui.tools.utilities;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang.Validate;

/**
 * Passes items to the delegate on an executor, with at most one draining worker at a time. Items
 * appended to one list reach the delegate in append order.
 */
public abstract class AsyncConsumer<T>
implements Consumer<T> {

   protected AsyncConsumer(Consumer<T> delegate) {
      this(delegate, ExecutorUtils.getExecutor());
   }

   protected AsyncConsumer(Consumer<T> delegate, Executor exec) {
      Validate.notNull(delegate, "delegate");
      Validate.notNull(exec, "exec");

      _delegate = delegate;
      _exec = exec;
   }

   @Override
   public void accept(T item) {
      final Node<T> thisNode = new Node<T>(item);

      outer:
      while (true) {
         Node<T> head = null;
         while (head == null) {
            head = _headRef.get();

            // attempt to set the linked list head
            if (head == null && _headRef.compareAndSet(null, thisNode)) {
               // if the list was empty, attempt to start a worker
               if (_workerRef.get() == null) {
                  // The CAS lets only one worker start. If a worker still holds _workerRef, it
                  // picks up this head on its next getAndSet.
                  final Worker w = new Worker();
                  if (_workerRef.compareAndSet(null, w)) {
                     _exec.execute(w);
                  }
               }

               return;
            }
         }

         //
         // A new member of the node list cannot be added while there
         // is an active worker in terminal state. It would have to
         // wait till the worker finishes the node list and removes
         // its head reference, etc.
         //

         Node<T> last = head;
         // Append at the tail by CAS on next. A failed CAS means another thread appended, so walk
         // on from that node.
         do {
            last = getLast(last);

            // SENTINEL at the tail means the worker has already sealed this chain. Retry from the
            // top to become the head of a new list.
            if (last == SENTINEL) {
               continue outer;
            }
         } while (!last.next.compareAndSet(null, thisNode));

         return;
      }
   }

   protected void endOfBatch(T last) { }

   protected abstract void handleError(Throwable exc, T item);

   /**
    * Exceptions from handleError are only printed, so the worker keeps draining.
    */
   private void handleErrorInternal(Throwable exc, T item) {
      try {
         handleError(exc, item);
      } catch (Exception exc1) {
         exc1.printStackTrace();
      }
   }

   private static <T> Node<T> getLast(Node<T> head) {
      Node<T> last = head;
      Node<T> node = last.next.get();

      while (node != null) {
         last = node;
         node = last.next.get();
      }

      return last;
   }

   /**
    * An object-wrapping linked list node that can be thread-safely replaced with a sentinel value.
    *
    * @param <T> the item type
    */
   private static final class Node<T> {

      Node(T item) {
         this.item = item;
      }

      final T item;
      final AtomicReference<Node<T>> next = new AtomicReference<Node<T>>();
   }

   /**
    * A worker running on the executor to process delegate consumer calls.
    */
   private class Worker
   implements Runnable {

      @Override
      public void run() {
         for (;;) {
            // Detach the whole list at once, so later accept calls start a fresh one.
            Node<T> head = _headRef.getAndSet(null);
            if (head == null) {
               // Clear this before rechecking the head. An item added in between then either sees
               // no worker and starts one, or this worker reclaims itself.
               _workerRef.set(null);
               // if there are added nodes and no other worker has been
               // started, try to restart the worker.
               if (_headRef.get() != null && _workerRef.compareAndSet(null, this)) {
                  // worker(this) remains active
                  continue;
               }
               break;
            }

            Node<T> last = null;
            do {
               try {
                  _delegate.accept(head.item);
               } catch (Throwable exc) {
                  handleErrorInternal(exc, head.item);
               }

               // handle nodes added while processing the last one
               last = head;
               // Swapping in SENTINEL seals the processed node. A concurrent append then starts
               // over instead of linking after a node that will never be read.
               head = last.next.getAndSet(SENTINEL);
            } while (head != null);

            // notify the end of an batch
            try {
               // last holds the final item drained in this batch.
               endOfBatch(last.item);
            } catch (Exception exc) {
               exc.printStackTrace();
            }
         }
         // finished
      }
   }

   private final AtomicReference<Worker> _workerRef =
         new AtomicReference<Worker>();
   private final AtomicReference<Node<T>> _headRef =
         new AtomicReference<Node<T>>();
   private final Consumer<T> _delegate;
   private final Executor _exec;

   /**
    * Shared by all instances and compared only by identity. Its null item is never passed to the
    * delegate.
    */
   @SuppressWarnings("rawtypes")
   private final static Node SENTINEL = new Node<Object>(null);
}

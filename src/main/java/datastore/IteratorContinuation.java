/*
 * Keeps the collection, the live iterator and the step label across suspensions of a loop, so
 * iteration continues where it stopped.
 */
package datastore;

import java.io.Serializable;
import java.util.Iterator;

import Y3.T_2;

/**
 * Suspension state for a loop over an iterator.
 */
public final class IteratorContinuation extends T6.c_2 {
   public Serializable collection;
   public Iterator iterator;
   public Object result;
   public int label;

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Marks a resumption before re-entering T_2.a with this object.
      this.label |= Integer.MIN_VALUE;
      return T_2.a(null, null, this);
   }

   public IteratorContinuation(R6.d_2 continuation) {
      super(continuation);
   }
}

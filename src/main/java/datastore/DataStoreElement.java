/*
 * Coroutine context element that chains, through parent links, the stores whose updates enclose
 * the current code, so a nested update on the same store can be detected. Every instance uses the
 * DataStoreKey key, so a context holds one such element, and that element reaches the outer ones
 * through parent.
 */
package datastore;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element.DefaultImpls;
import kotlin.jvm.functions.Function2;
import androidx.datastore.core.DataStoreImpl;

/**
 * Coroutine context element linking the stores whose updates enclose the current one.
 */
public final class DataStoreElement implements CoroutineContext.Element {
   public final DataStoreElement parent;
   public final DataStoreImpl store;

   public DataStoreElement(DataStoreElement parent, DataStoreImpl store) {
      this.parent = parent;
      this.store = store;
   }

   @Override
   public final Object fold(Object initial, Function2 operation) {
      // Folds as a single element: the operation runs once, with this element.
      return operation.invoke(initial, this);
   }

   @Override
   public final CoroutineContext plus(CoroutineContext context) {
      return CoroutineContext.DefaultImpls.plus(this, context);
   }

   @Override
   public final CoroutineContext.Element get(CoroutineContext.Key key) {
      return DefaultImpls.get(this, key);
   }

   public final void checkNotNested(DataStoreImpl store) {
      // Stores are compared by identity, and the check recurses up the chain. With inner store B
      // and outer store A, passing A or B throws, while any other store returns normally.
      if (this.store == store) {
         throw new IllegalStateException("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.");
      }
      if (parent != null) {
         parent.checkNotNested(store);
      }
   }

   @Override
   public final CoroutineContext.Key getKey() {
      return DataStoreKey.instance;
   }

   @Override
   public final CoroutineContext minusKey(CoroutineContext.Key key) {
      return DefaultImpls.minusKey(this, key);
   }
}

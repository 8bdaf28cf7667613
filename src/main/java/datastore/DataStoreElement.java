package datastore;

import Y3.n5;

/**
 * Coroutine context element linking the stores whose updates enclose the current one.
 */
public final class DataStoreElement implements R6.g_2 {
   /**
    * A null parent ends the chain that checkNotNested walks.
    */
   public final DataStoreElement parent;
   public final DataStoreImpl store;

   public DataStoreElement(DataStoreElement parent, DataStoreImpl store) {
      this.parent = parent;
      this.store = store;
   }

   @Override
   public final Object E(Object initial, a7.p_2 operation) {
      return operation.d(initial, this);
   }

   @Override
   public final R6.i_2 M(R6.i_2 context) {
      return n5.c(this, context);
   }

   @Override
   public final R6.g_2 W(R6.h_2 key) {
      return n5.a(this, key);
   }

   /**
    * Walks up the parent chain and throws if the same store already appears anywhere above. A
    * nested updateData on one instance therefore fails at once, while different stores may nest.
    */
   public final void checkNotNested(DataStoreImpl store) {
      if (this.store == store) {
         throw new IllegalStateException("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.");
      }
      DataStoreElement parent = this.parent;
      if (parent != null) {
         parent.checkNotNested(store);
      }
   }

   @Override
   public final R6.h_2 getKey() {
      // Every element returns the same key, DataStoreKey.instance.
      return DataStoreKey.instance;
   }

   @Override
   public final R6.i_2 v(R6.h_2 key) {
      return n5.b(this, key);
   }
}

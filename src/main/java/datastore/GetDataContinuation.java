package datastore;

import backend.StoreBackend;

/**
 * Suspension state for StoreBackend.getData.
 */
public final class GetDataContinuation extends T6.c_2 {
   public StoreBackend store;
   public Object result;
   public int label;
   public final StoreBackend owner;

   public GetDataContinuation(StoreBackend owner, T6.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Keeps the resumed value and sets label's top bit, then re-enters getData on the owning
      // backend.
      this.label |= Integer.MIN_VALUE;
      return this.owner.getData(this);
   }
}

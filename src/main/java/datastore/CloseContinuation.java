package datastore;

/**
 * Suspension state for StoreControl.close.
 */
public final class CloseContinuation extends T6.c_2 {
   public t7.c_2 mutex;
   public boolean locked;
   public Object result;
   public int label;
   public final StoreControl owner;

   public CloseContinuation(StoreControl owner, T6.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Stores the resumed value and sets label's top bit before re-entering close for the same
      // owner.
      this.label |= Integer.MIN_VALUE;
      return this.owner.close(null, this);
   }
}

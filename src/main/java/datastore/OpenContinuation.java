package datastore;

/**
 * Suspension state for StoreControl.open.
 */
public final class OpenContinuation extends T6.c_2 {
   public Object data;
   public t7.c_2 mutex;
   public Object result;
   public int label;
   public final StoreControl owner;

   public OpenContinuation(StoreControl owner, T6.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Stores the resumed value and sets label's top bit before re-entering open for the same
      // owner.
      this.label |= Integer.MIN_VALUE;
      return this.owner.open(null, this);
   }
}

package datastore;

/**
 * Suspension state for UpdateHandler.save.
 */
public final class SaveContinuation extends T6.c_2 {
   public Object key;
   public Object value;
   public Object data;
   public b7.q_2 ref;
   public DataStoreImpl store;
   public Object result;
   public int label;
   public final UpdateHandler owner;

   public SaveContinuation(UpdateHandler owner, T6.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object m(Object result) {
      this.result = result;
      // Keeps the resumed value and sets label's top bit before re-entering save on the owning
      // UpdateHandler.
      this.label |= Integer.MIN_VALUE;
      return this.owner.save(null, this);
   }
}

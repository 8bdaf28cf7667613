package datastore;

public interface DataStore {
   o7.d_2 getData();

   /**
    * continuation carries the caller's suspension state for this suspending update.
    */
   Object updateData(a7.p_2 transform, T6.h_2 continuation);
}

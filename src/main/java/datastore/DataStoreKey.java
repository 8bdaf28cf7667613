package datastore;

/**
 * Context key of DataStoreElement.
 */
public final class DataStoreKey implements R6.h_2 {
   /**
    * There is a single shared key for every DataStoreElement in a context.
    */
   public static final DataStoreKey instance = new DataStoreKey();
}

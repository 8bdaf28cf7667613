package datastore;

/**
 * Context key of DataStoreElement.
 */
public final class DataStoreKey implements kotlin.coroutines.CoroutineContext.Key {
   /**
    * There is a single shared key for every DataStoreElement in a context.
    */
   public static final DataStoreKey instance = new DataStoreKey();
}

/*
 * Store contract: a flow of the current data, and a suspending update driven by a transform.
 */
package datastore;

public interface DataStore {
   kotlinx.coroutines.flow.Flow getData();

   Object updateData(kotlin.jvm.functions.Function2 transform, kotlin.coroutines.Continuation continuation);
}

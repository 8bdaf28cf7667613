/*
 * Store message recording the exception from a failed read, tagged with the version the caller
 * gives.
 */
package datastore;

public final class ReadFailureState extends Message {
   public final Throwable readException;

   public ReadFailureState(int version, Throwable readException) {
      super(version);
      b7.h_2.f(readException, "readException");
      this.readException = readException;
   }
}

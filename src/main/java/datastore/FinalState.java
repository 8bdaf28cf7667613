/*
 * Terminal message holding the exception that ended the store, passed to Message with version
 * Integer.MAX_VALUE.
 */
package datastore;

public final class FinalState extends Message {
   public final Throwable finalException;

   public FinalState(Throwable finalException) {
      super(Integer.MAX_VALUE);
      b7.h_2.f(finalException, "finalException");
      this.finalException = finalException;
   }
}

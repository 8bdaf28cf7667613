/*
 * Illegal-state exception carrying an integer code alongside its message; getMessage returns the
 * stored message field.
 */
package live.room;

public final class LiveException extends IllegalStateException {
   public final int code;
   public final String message;

   public LiveException(int code, String message) {
      super(message);
      this.code = code;
      this.message = message;
   }

   @Override
   public final String getMessage() {
      return this.message;
   }
}

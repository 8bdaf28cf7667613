package datastore;

public final class UpdateRequest {
   public final T6.h_2 context;
   public final l7.r_2 channel;
   public final Message message;
   public final R6.i_2 callerContext;

   public UpdateRequest(a7.p_2 transform, l7.r_2 channel, Message message, R6.i_2 callerContext) {
      b7.h_2.f(callerContext, "callerContext");
      // The transform is kept after a cast to T6.h_2, so any other a7.p_2 throws
      // ClassCastException here.
      this.context = (T6.h_2) transform;
      this.channel = channel;
      this.message = message;
      this.callerContext = callerContext;
   }
}

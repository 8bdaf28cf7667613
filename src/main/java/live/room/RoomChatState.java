/*
 * Immutable value for a room's chat status. It holds a mode, a resource status, a send permission
 * with its reason, a generation and a cursor kept as strings, and a polling delay in milliseconds.
 * ApplyChatSessionCoroutine puts a parsed instance into the copied enter session. Equality covers
 * all seven fields, and hashing mixes them in the same order.
 */
package live.room;

import kotlin.jvm.internal.Intrinsics;

public final class RoomChatState {
   public final String mode;
   public final String resourceStatus;
   public final boolean canSend;
   public final String reason;
   /**
    * A string, unlike the coordinator's integer generation counter; the two are never compared
    * here.
    */
   public final String generation;
   public final String cursor;
   /**
    * Stored without bounds, so zero or negative delays are accepted as given.
    */
   public final long pollAfterMs;

   public RoomChatState(String mode, String resourceStatus, boolean canSend, String reason, String generation, String cursor, long pollAfterMs) {
      this.mode = mode;
      this.resourceStatus = resourceStatus;
      this.canSend = canSend;
      this.reason = reason;
      this.generation = generation;
      this.cursor = cursor;
      this.pollAfterMs = pollAfterMs;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("RoomChatState(mode=");
      builder.append(this.mode);
      builder.append(", resourceStatus=");
      builder.append(this.resourceStatus);
      builder.append(", canSend=");
      builder.append(this.canSend);
      builder.append(", reason=");
      builder.append(this.reason);
      builder.append(", generation=");
      builder.append(this.generation);
      builder.append(", cursor=");
      builder.append(this.cursor);
      builder.append(", pollAfterMs=");
      builder.append(this.pollAfterMs);
      builder.append(')');
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      // All six string fields are dereferenced, so a null in any of them makes hashCode throw
      // NullPointerException. equals compares them with null-tolerant areEqual.
      int modeHash = this.mode.hashCode();
      int resourceStatusHash = this.resourceStatus.hashCode();
      int canSendHash = Boolean.hashCode(this.canSend);
      int reasonHash = this.reason.hashCode();
      int generationHash = this.generation.hashCode();
      int cursorHash = this.cursor.hashCode();
      // Each field's hash is added after multiplying the running total by 31. For example, leading
      // hashes 1 and 2 give 1*31+2 = 33, and pollAfterMs is mixed in last.
      return (((((modeHash * 31 + resourceStatusHash) * 31 + canSendHash) * 31 + reasonHash) * 31 + generationHash) * 31 + cursorHash) * 31 + Long.hashCode(this.pollAfterMs);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RoomChatState)) {
         return false;
      } else {
         RoomChatState state = (RoomChatState)other;
         if (!Intrinsics.areEqual(this.mode, state.mode)) {
            return false;
         } else if (!Intrinsics.areEqual(this.resourceStatus, state.resourceStatus)) {
            return false;
         } else if (this.canSend != state.canSend) {
            return false;
         } else if (!Intrinsics.areEqual(this.reason, state.reason)) {
            return false;
         } else if (!Intrinsics.areEqual(this.generation, state.generation)) {
            return false;
         } else if (!Intrinsics.areEqual(this.cursor, state.cursor)) {
            return false;
         } else {
            // The primitive delay is compared last, after all string and flag fields matched.
            return this.pollAfterMs == state.pollAfterMs;
         }
      }
   }
}

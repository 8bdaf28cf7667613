/*
 * Immutable snapshot of the live container's UI-facing state. It holds the mode, the overlay
 * screen, the room id, playing and in-place RTC upgrade flags, capabilities, the optional enter
 * session, an optional error message, a switch generation and a feed nav context. Equality and
 * hashing cover all ten fields.
 */
package live.room;

import kotlin.jvm.internal.Intrinsics;

public final class LiveContainerSnapshot {
   public final LiveMode mode;
   public final RoomScreen overlay;
   public final String roomId;
   public final boolean playing;
   public final LiveRoomCapabilities capabilities;
   public final LiveEnterSession session;
   public final boolean rtcUpgradedInPlace;
   public final String errorMessage;
   public final int switchGeneration;
   public final String feedNavContext;

   public LiveContainerSnapshot(LiveMode mode, RoomScreen overlay, String roomId, boolean playing, LiveRoomCapabilities capabilities, LiveEnterSession session, boolean rtcUpgradedInPlace, String errorMessage, int switchGeneration, String feedNavContext) {
      // Only mode, overlay and roomId are null-checked here. capabilities and feedNavContext are
      // accepted unchecked but are later dereferenced by hashCode and equals.
      Intrinsics.checkNotNullParameter(mode, "mode");
      Intrinsics.checkNotNullParameter(overlay, "overlay");
      Intrinsics.checkNotNullParameter(roomId, "roomId");
      this.mode = mode;
      this.overlay = overlay;
      this.roomId = roomId;
      this.playing = playing;
      this.capabilities = capabilities;
      this.session = session;
      this.rtcUpgradedInPlace = rtcUpgradedInPlace;
      this.errorMessage = errorMessage;
      this.switchGeneration = switchGeneration;
      this.feedNavContext = feedNavContext;
   }

   /**
    * Getters exist for only some fields. mode, roomId and feedNavContext are read through their
    * public final fields.
    */
   public final RoomScreen getOverlay() {
      return this.overlay;
   }

   public final boolean isPlaying() {
      return this.playing;
   }

   public final LiveRoomCapabilities getCapabilities() {
      return this.capabilities;
   }

   public final LiveEnterSession getSession() {
      return this.session;
   }

   public final boolean isRtcUpgradedInPlace() {
      return this.rtcUpgradedInPlace;
   }

   public final String getErrorMessage() {
      return this.errorMessage;
   }

   public final int getSwitchGeneration() {
      return this.switchGeneration;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("LiveContainerSnapshot(mode=");
      builder.append(this.mode);
      builder.append(", overlay=");
      builder.append(this.overlay);
      builder.append(", roomId=");
      builder.append(this.roomId);
      builder.append(", playing=");
      builder.append(this.playing);
      builder.append(", capabilities=");
      builder.append(this.capabilities);
      builder.append(", session=");
      builder.append(this.session);
      builder.append(", rtcUpgradedInPlace=");
      builder.append(this.rtcUpgradedInPlace);
      builder.append(", errorMessage=");
      builder.append(this.errorMessage);
      builder.append(", switchGeneration=");
      builder.append(this.switchGeneration);
      builder.append(", feedNavContext=");
      builder.append(this.feedNavContext);
      builder.append(')');
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      int modeHash = this.mode.hashCode();
      int overlayHash = this.overlay.hashCode();
      int roomIdHash = this.roomId.hashCode();
      int playingHash = Boolean.hashCode(this.playing);
      int capabilitiesHash = this.capabilities.hashCode();
      int sessionHash;
      // A null session hashes as 0, so snapshots without a session remain hashable. errorMessage
      // below gets the same treatment.
      if (session == null) {
         sessionHash = 0;
      } else {
         sessionHash = session.hashCode();
      }

      int rtcUpgradedHash = Boolean.hashCode(this.rtcUpgradedInPlace);
      int errorMessageHash;
      if (errorMessage == null) {
         errorMessageHash = 0;
      } else {
         errorMessageHash = errorMessage.hashCode();
      }

      // feedNavContext is dereferenced directly, so a null value throws here even though the
      // constructor allowed it.
      return ((((((((modeHash * 31 + overlayHash) * 31 + roomIdHash) * 31 + playingHash) * 31 + capabilitiesHash) * 31 + sessionHash) * 31 + rtcUpgradedHash) * 31 + errorMessageHash) * 31 + Integer.hashCode(this.switchGeneration)) * 31 + this.feedNavContext.hashCode();
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LiveContainerSnapshot)) {
         return false;
      } else {
         LiveContainerSnapshot snapshot = (LiveContainerSnapshot)other;
         if (this.mode != snapshot.mode) {
            return false;
         } else if (this.overlay != snapshot.overlay) {
            return false;
         } else if (!Intrinsics.areEqual(this.roomId, snapshot.roomId)) {
            return false;
         } else if (this.playing != snapshot.playing) {
            return false;
         } else if (!this.capabilities.equals(snapshot.capabilities)) {
            return false;
         } else if (!Intrinsics.areEqual(this.session, snapshot.session)) {
            return false;
         } else if (this.rtcUpgradedInPlace != snapshot.rtcUpgradedInPlace) {
            return false;
         } else if (!Intrinsics.areEqual(this.errorMessage, snapshot.errorMessage)) {
            return false;
         } else if (this.switchGeneration != snapshot.switchGeneration) {
            return false;
         } else {
            // The last field checked. Reaching it means the other nine already matched.
            return this.feedNavContext.equals(snapshot.feedNavContext);
         }
      }
   }
}

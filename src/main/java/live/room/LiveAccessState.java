/*
 * Immutable value bundling the outcome of a live access check. It holds an access mode, two allow
 * flags, entitlement details with an expiry, a ticket exemption, daily free-time accounting in
 * seconds, a reason, a next action and an attached offer. It only stores values, and no field is
 * derived from or checked against another. Equality compares all thirteen fields, and hashing
 * mixes them in the same order.
 */
package live.room;

import kotlin.jvm.internal.Intrinsics;

public final class LiveAccessState {
   public final String accessMode;
   public final boolean allowed;
   /**
    * allowed and finalAllowed are stored independently; nothing here requires finalAllowed to
    * imply allowed or the reverse.
    */
   public final boolean finalAllowed;
   public final boolean entitled;
   public final boolean permanent;
   /**
    * Kept as given. A permanent entitlement does not force this value to zero or any other value
    * here.
    */
   public final long entitlementExpireAt;
   public final boolean ticketExempt;
   public final int dailyFreeSec;
   public final int usedSec;
   /**
    * The constructor accepts any combination, including negatives. For example, dailyFreeSec 600
    * and usedSec 150 may come with a remainingSec other than 450.
    */
   public final int remainingSec;
   public final String reason;
   public final String nextAction;
   /**
    * Compared through LiveAccessOffer.equals, so two states whose offers hold equal values count
    * as equal.
    */
   public final LiveAccessOffer offer;

   public LiveAccessState(String accessMode, boolean allowed, boolean finalAllowed, boolean entitled, boolean permanent, long entitlementExpireAt, boolean ticketExempt, int dailyFreeSec, int usedSec, int remainingSec, String reason, String nextAction, LiveAccessOffer offer) {
      this.accessMode = accessMode;
      this.allowed = allowed;
      this.finalAllowed = finalAllowed;
      this.entitled = entitled;
      this.permanent = permanent;
      this.entitlementExpireAt = entitlementExpireAt;
      this.ticketExempt = ticketExempt;
      this.dailyFreeSec = dailyFreeSec;
      this.usedSec = usedSec;
      this.remainingSec = remainingSec;
      this.reason = reason;
      this.nextAction = nextAction;
      this.offer = offer;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("LiveAccessState(accessMode=");
      builder.append(this.accessMode);
      builder.append(", allowed=");
      builder.append(this.allowed);
      builder.append(", finalAllowed=");
      builder.append(this.finalAllowed);
      builder.append(", entitled=");
      builder.append(this.entitled);
      builder.append(", permanent=");
      builder.append(this.permanent);
      builder.append(", entitlementExpireAt=");
      builder.append(this.entitlementExpireAt);
      builder.append(", ticketExempt=");
      builder.append(this.ticketExempt);
      builder.append(", dailyFreeSec=");
      builder.append(this.dailyFreeSec);
      builder.append(", usedSec=");
      builder.append(this.usedSec);
      builder.append(", remainingSec=");
      builder.append(this.remainingSec);
      builder.append(", reason=");
      builder.append(this.reason);
      builder.append(", nextAction=");
      builder.append(this.nextAction);
      builder.append(", offer=");
      builder.append(this.offer);
      builder.append(')');
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      // accessMode, reason, nextAction and offer are dereferenced without null checks. A null in
      // any of them makes hashCode throw, while equals tolerates nulls.
      int accessModeHash = this.accessMode.hashCode();
      int allowedHash = Boolean.hashCode(this.allowed);
      int finalAllowedHash = Boolean.hashCode(this.finalAllowed);
      int entitledHash = Boolean.hashCode(this.entitled);
      int permanentHash = Boolean.hashCode(this.permanent);
      int expireAtHash = Long.hashCode(this.entitlementExpireAt);
      int ticketExemptHash = Boolean.hashCode(this.ticketExempt);
      int dailyFreeSecHash = Integer.hashCode(this.dailyFreeSec);
      int usedSecHash = Integer.hashCode(this.usedSec);
      int remainingSecHash = Integer.hashCode(this.remainingSec);
      int reasonHash = this.reason.hashCode();
      int nextActionHash = this.nextAction.hashCode();
      int offerHash = this.offer.hashCode();
      // Each step multiplies the running hash by 31 and adds the next field's hash, wrapping on
      // int overflow. For example, two leading hashes 1 and 2 give 1*31+2 = 33 before the third is
      // mixed in.
      return (((((((((((accessModeHash * 31 + allowedHash) * 31 + finalAllowedHash) * 31 + entitledHash) * 31 + permanentHash) * 31 + expireAtHash) * 31 + ticketExemptHash) * 31 + dailyFreeSecHash) * 31 + usedSecHash) * 31 + remainingSecHash) * 31 + reasonHash) * 31 + nextActionHash) * 31 + offerHash;
   }

   @Override
   public final boolean equals(Object other) {
      // Fields are compared in declaration order, and the first difference returns false.
      if (this == other) {
         return true;
      } else if (!(other instanceof LiveAccessState)) {
         return false;
      } else {
         LiveAccessState state = (LiveAccessState)other;
         if (!Intrinsics.areEqual(this.accessMode, state.accessMode)) {
            return false;
         } else if (this.allowed != state.allowed) {
            return false;
         } else if (this.finalAllowed != state.finalAllowed) {
            return false;
         } else if (this.entitled != state.entitled) {
            return false;
         } else if (this.permanent != state.permanent) {
            return false;
         } else if (this.entitlementExpireAt != state.entitlementExpireAt) {
            return false;
         } else if (this.ticketExempt != state.ticketExempt) {
            return false;
         } else if (this.dailyFreeSec != state.dailyFreeSec) {
            return false;
         } else if (this.usedSec != state.usedSec) {
            return false;
         } else if (this.remainingSec != state.remainingSec) {
            return false;
         } else if (!Intrinsics.areEqual(this.reason, state.reason)) {
            return false;
         } else if (!Intrinsics.areEqual(this.nextAction, state.nextAction)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.offer, state.offer);
         }
      }
   }
}

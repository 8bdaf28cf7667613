/*
 * Immutable value for a purchasable access offer: an integer price, a currency, a duration in days
 * and a display text. Equality and hashing cover all four fields, so offers with equal values are
 * interchangeable as map keys.
 */
package live.room;

import kotlin.jvm.internal.Intrinsics;

public final class LiveAccessOffer {
   public final long priceMinor;
   public final String currency;
   public final int durationDays;
   public final String durationText;

   public LiveAccessOffer(long priceMinor, String currency, int durationDays, String durationText) {
      this.priceMinor = priceMinor;
      this.currency = currency;
      this.durationDays = durationDays;
      this.durationText = durationText;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("LiveAccessOffer(priceMinor=");
      builder.append(this.priceMinor);
      builder.append(", currency=");
      builder.append(this.currency);
      builder.append(", durationDays=");
      builder.append(this.durationDays);
      builder.append(", durationText=");
      builder.append(this.durationText);
      builder.append(')');
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      // currency and durationText are dereferenced directly, so a null in either makes hashCode
      // throw NullPointerException. equals compares them with null-tolerant areEqual.
      return ((Long.hashCode(this.priceMinor) * 31 + this.currency.hashCode()) * 31 + Integer.hashCode(this.durationDays)) * 31 + this.durationText.hashCode();
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LiveAccessOffer)) {
         return false;
      } else {
         LiveAccessOffer offer = (LiveAccessOffer)other;
         if (this.priceMinor != offer.priceMinor) {
            return false;
         } else if (!Intrinsics.areEqual(this.currency, offer.currency)) {
            return false;
         } else if (this.durationDays != offer.durationDays) {
            return false;
         } else {
            return Intrinsics.areEqual(this.durationText, offer.durationText);
         }
      }
   }
}

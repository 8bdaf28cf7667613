/*
 * Value pair recording what a canvas claim replaced: the canvas held before and the owner it
 * displaced, either of which may be null. equals, hashCode and toString all use both fields, so
 * two claims with equal parts behave as one key.
 */
package live.rtc;

import kotlin.jvm.internal.Intrinsics;

public final class CanvasClaim {
    public final Object previousCanvas;
    public final Object displacedOwner;

    public CanvasClaim(Object previousCanvas, Object displacedOwner) {
        this.previousCanvas = previousCanvas;
        this.displacedOwner = displacedOwner;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CanvasClaim)) {
            return false;
        }
        CanvasClaim data = (CanvasClaim) other;
        // areEqual counts two nulls as equal, so two claims that both hold null canvases match.
        if (!Intrinsics.areEqual(this.previousCanvas, data.previousCanvas)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displacedOwner, data.displacedOwner)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object obj = this.previousCanvas;
        // The hash is 31 * hash(previousCanvas) + hash(displacedOwner), with null counting as 0;
        // for example, hashes 2 and 5 give 67.
        int iHashCode = (obj == null ? 0 : obj.hashCode()) * 31;
        Object obj2 = this.displacedOwner;
        return iHashCode + (obj2 != null ? obj2.hashCode() : 0);
    }

    @Override
    public final String toString() {
        Object obj = this.previousCanvas;
        // The text has the form "Claim(previousCanvas=..., displacedOwner=...)", and null fields
        // print as "null".
        StringBuilder sb = new StringBuilder("Claim(previousCanvas=");
        sb.append(obj);
        sb.append(", displacedOwner=");
        sb.append(this.displacedOwner);
        sb.append(")");
        return sb.toString();
    }
}

/*
 * A shared options object with no fields for a Google Play services API. Any DefaultOptions equals
 * any other, while null and other types never do, and every instance has the same fixed hash code,
 * so equals and hashCode agree.
 */
package defaults;

import com.google.android.gms.common.internal.Objects;

import com.google.android.gms.common.api.Api;

import java.util.Arrays;

public final class DefaultOptions implements Api.ApiOptions {
    public static final DefaultOptions INSTANCE = new DefaultOptions();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DefaultOptions)) {
            return false;
        }
        ((DefaultOptions) obj).getClass();
        return Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, null, null, null});
    }
}

/*
 * Holds one shared instance and the GMS logger tagged MLKitImageUtils.
 */
package mlkit.vision;

import com.google.android.gms.common.internal.GmsLogger;

public final class MLKitImageUtils {
    public static final GmsLogger LOGGER = new GmsLogger("MLKitImageUtils", "");
    public static final MLKitImageUtils INSTANCE = new MLKitImageUtils();
}

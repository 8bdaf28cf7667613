package mlkit.vision;

import common.Location;

/**
 * Holds only a logger tag and a shared instance.
 */
public final class MLKitImageUtils {
    public static final Location LOGGER = new Location("MLKitImageUtils", "");
    public static final MLKitImageUtils INSTANCE = new MLKitImageUtils();
}

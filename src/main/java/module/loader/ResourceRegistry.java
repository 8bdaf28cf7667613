/*
 * Declares one static map shared by all subclasses and leaves close to them to implement.
 */
package module.loader;

import java.io.Closeable;
import java.util.HashMap;

public abstract class ResourceRegistry implements Closeable {
    public static final HashMap entries = new HashMap();
}

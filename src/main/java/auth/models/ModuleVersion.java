/*
 * Immutable pair of a module name and its int version.
 */
package auth.models;

public final class ModuleVersion {

    public final String name;

    public final int version;

    public ModuleVersion(String str, int i) {
        this.name = str;
        this.version = i;
    }
}

/*
 * Stand-in for androidx.window.core.Version (androidx.window, not served to this build): a
 * major.minor.patch version of the window extensions, with its description.
 */
package androidx.window.core;

public final class Version {
    private final int major;
    private final int minor;
    private final int patch;
    private final String description;

    public Version(int major, int minor, int patch, String description) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.description = description;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (description.isEmpty() ? "" : "-" + description);
    }
}

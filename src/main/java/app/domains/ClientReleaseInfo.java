/*
 * Immutable description of one client release for a platform: version name and code, the lowest
 * supported version code, a download URL with the package's SHA-256 text and size, release notes
 * and a publish time. Only value semantics are defined here: equals, hashCode and toString each
 * cover all nine fields, so two instances are equal exactly when every field matches.
 */
package app.domains;

import util.Outlines;

public final class ClientReleaseInfo {
    public final String downloadUrl;
    public final long minSupportedVersionCode;
    public final String packageSha256;
    public final long packageSizeBytes;
    public final String platform;
    public final long publishedAt;
    public final String releaseNotes;
    public final long versionCode;
    public final String versionName;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public ClientReleaseInfo(String platform, String versionName, long versionCode, long minSupportedVersionCode, String downloadUrl, String packageSha256, long packageSizeBytes, String releaseNotes, long publishedAt) {
        this.platform = platform;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.downloadUrl = downloadUrl;
        this.packageSha256 = packageSha256;
        this.packageSizeBytes = packageSizeBytes;
        this.releaseNotes = releaseNotes;
        this.publishedAt = publishedAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClientReleaseInfo)) {
            return false;
        }
        ClientReleaseInfo clientReleaseInfo = (ClientReleaseInfo) obj;
        // Long fields are compared by value and strings with null-tolerant areEqual, in
        // constructor order; the first mismatch ends the check.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.platform, clientReleaseInfo.platform) || !kotlin.jvm.internal.Intrinsics.areEqual(this.versionName, clientReleaseInfo.versionName) || this.versionCode != clientReleaseInfo.versionCode || this.minSupportedVersionCode != clientReleaseInfo.minSupportedVersionCode || !kotlin.jvm.internal.Intrinsics.areEqual(this.downloadUrl, clientReleaseInfo.downloadUrl) || !kotlin.jvm.internal.Intrinsics.areEqual(this.packageSha256, clientReleaseInfo.packageSha256) || this.packageSizeBytes != clientReleaseInfo.packageSizeBytes || !kotlin.jvm.internal.Intrinsics.areEqual(this.releaseNotes, clientReleaseInfo.releaseNotes) || this.publishedAt != clientReleaseInfo.publishedAt) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds from the innermost call outward: platform first, then versionName, versionCode,
        // minSupportedVersionCode, downloadUrl, packageSha256, packageSizeBytes and releaseNotes,
        // each step through an Outlines helper with multiplier 31; publishedAt's hash is added
        // last without a further multiply.
        return Long.hashCode(this.publishedAt) + Outlines.mixString(Outlines.mixLong(this.packageSizeBytes, Outlines.mixString(Outlines.mixString(Outlines.mixLong(this.minSupportedVersionCode, Outlines.mixLong(this.versionCode, Outlines.mixString(this.platform.hashCode() * 31, 31, this.versionName), 31), 31), 31, this.downloadUrl), 31, this.packageSha256), 31), 31, this.releaseNotes);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ClientReleaseInfo(platform=");
        sb.append(this.platform);
        sb.append(", versionName=");
        sb.append(this.versionName);
        sb.append(", versionCode=");
        sb.append(this.versionCode);
        sb.append(", minSupportedVersionCode=");
        sb.append(this.minSupportedVersionCode);
        sb.append(", downloadUrl=");
        sb.append(this.downloadUrl);
        sb.append(", packageSha256=");
        sb.append(this.packageSha256);
        sb.append(", packageSizeBytes=");
        sb.append(this.packageSizeBytes);
        sb.append(", releaseNotes=");
        sb.append(this.releaseNotes);
        sb.append(", publishedAt=");
        // appendAndClose writes publishedAt and the closing parenthesis and returns the finished
        // string.
        return Outlines.appendAndClose(sb, this.publishedAt, ')');
    }
}

package app.media;

import android.app.RecoverableSecurityException;
import android.net.Uri;

/**
 * Holds an asset id, its Uri and the RecoverableSecurityException, together with the RoomType
 * owner.
 */
public final class PermissionRequest {
    public final String id;
    public final Uri uri;
    public final RecoverableSecurityException exception;
    public final RoomType owner;

    public PermissionRequest(final RoomType owner, final String id, final Uri uri, final RecoverableSecurityException exception) {
        this.owner = owner;
        this.id = id;
        this.uri = uri;
        this.exception = exception;
    }
}

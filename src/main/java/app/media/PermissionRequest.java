/*
 * Groups, for the owning PhotoManagerDeleteManager, one asset's id, its content Uri and the
 * RecoverableSecurityException thrown for it, as fixed fields set once in the constructor.
 */
package app.media;

import android.app.RecoverableSecurityException;
import android.net.Uri;

import com.fluttercandies.photo_manager.core.PhotoManagerDeleteManager;

public final class PermissionRequest {
    public final String id;
    public final Uri uri;
    public final RecoverableSecurityException exception;
    public final PhotoManagerDeleteManager owner;

    public PermissionRequest(final PhotoManagerDeleteManager owner, final String id, final Uri uri, final RecoverableSecurityException exception) {
        this.owner = owner;
        this.id = id;
        this.uri = uri;
        this.exception = exception;
    }
}

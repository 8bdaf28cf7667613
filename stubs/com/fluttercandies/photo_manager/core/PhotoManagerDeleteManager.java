// Stand-in for com.fluttercandies.photo_manager.core.PhotoManagerDeleteManager of the photo_manager
// Flutter plugin (not served): the owner of the pending delete requests (app.media.PermissionRequest)
// that need the user's permission on Android Q and later.
package com.fluttercandies.photo_manager.core;

import java.util.ArrayList;
import java.util.List;

public final class PhotoManagerDeleteManager {
    /** The requests still waiting for the user's answer. */
    public final List<Object> pending = new ArrayList<>();
}

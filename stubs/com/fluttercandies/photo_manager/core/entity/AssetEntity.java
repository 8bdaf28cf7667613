// Stand-in for com.fluttercandies.photo_manager.core.entity.AssetEntity of the photo_manager
// Flutter plugin (not served): one image (type 1) or video (type 3) of the MediaStore.
package com.fluttercandies.photo_manager.core.entity;

import android.net.Uri;

public final class AssetEntity {
    private final long id;
    private final Uri uri;
    private final int type;
    private final String displayName;
    private final String mimeType;

    public AssetEntity(long id, Uri uri, int type, String displayName, String mimeType) {
        this.id = id;
        this.uri = uri;
        this.type = type;
        this.displayName = displayName;
        this.mimeType = mimeType;
    }

    public long getId() { return id; }

    public Uri getUri() { return uri; }

    public int getType() { return type; }

    public String getDisplayName() { return displayName; }

    public String getMimeType() { return mimeType; }
}

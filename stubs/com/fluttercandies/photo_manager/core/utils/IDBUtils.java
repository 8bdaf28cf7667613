// Stand-in for com.fluttercandies.photo_manager.core.utils.IDBUtils of the photo_manager Flutter
// plugin (not served): the MediaStore access that the SDK's gallery saver (app.media.MediaSaver)
// calls: inserting a picture or video row and copying its bytes, and finding an asset by id.
package com.fluttercandies.photo_manager.core.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.fluttercandies.photo_manager.core.entity.AssetEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IDBUtils {
    Companion Companion = new Companion();

    final class Companion {
        Companion() {
        }

        public boolean isAboveAndroidQ() {
            return Build.VERSION.SDK_INT >= 29;
        }

        /** Makes sure the folder a path lives in exists. */
        public void checkDirs(String path) {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }
    }

    /**
     * Inserts the row into contentUri; unless the row keeps pointing at an existing file
     * (shouldKeepPath), the bytes of the stream are copied into the new entry. Returns the entry,
     * or throws when the MediaStore refuses it.
     */
    default AssetEntity insertUri(Context context, InputStream inputStream, Uri contentUri, ContentValues values,
                                  boolean shouldKeepPath) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            inputStream.close();
            throw new IOException("Cannot insert new asset into " + contentUri);
        }
        try (InputStream in = inputStream) {
            if (!shouldKeepPath) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) throw new IOException("Cannot open the output stream for " + uri);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        AssetEntity entity = getAssetEntity(context, String.valueOf(ContentUris.parseId(uri)), true);
        if (entity == null) throw new IOException("Cannot find the inserted asset " + uri);
        return entity;
    }

    /** The image or video with this MediaStore id, or null when there is none. */
    default AssetEntity getAssetEntity(Context context, String id, boolean checkIfExists) {
        long rowId;
        try {
            rowId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        Uri[] tables = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        int[] types = {1, 3};
        for (int i = 0; i < tables.length; i++) {
            Uri uri = ContentUris.withAppendedId(tables[i], rowId);
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name", "mime_type"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return new AssetEntity(rowId, uri, types[i], cursor.getString(0), cursor.getString(1));
                }
            }
        }
        return null;
    }
}

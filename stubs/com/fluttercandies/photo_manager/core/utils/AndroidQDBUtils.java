// Stand-in for com.fluttercandies.photo_manager.core.utils.AndroidQDBUtils of the photo_manager
// Flutter plugin (not served): the MediaStore access on Android Q and later (scoped storage).
package com.fluttercandies.photo_manager.core.utils;

public final class AndroidQDBUtils implements IDBUtils {
    public static final AndroidQDBUtils INSTANCE = new AndroidQDBUtils();

    private AndroidQDBUtils() {
    }
}

// Stand-in for com.fluttercandies.photo_manager.core.utils.DBUtils of the photo_manager Flutter
// plugin (not served): the MediaStore access before Android Q (rows may point at a file by _data).
package com.fluttercandies.photo_manager.core.utils;

public final class DBUtils implements IDBUtils {
    public static final DBUtils INSTANCE = new DBUtils();

    private DBUtils() {
    }
}

/*
 * Inserts images and videos into the device's MediaStore through the photo_manager storage
 * helpers. getStorageStrategy picks a helper on each call from scopedStorage and the SDK level.
 * The three save methods share one flow: guess a MIME type, read size, orientation and location,
 * fill ContentValues, then hand a fresh stream of the source to insertUri. getAssetUri looks up an
 * existing asset by id through the same helper.
 */
package app.media;

import app.dispatch2.Diagnostics;

import com.fluttercandies.photo_manager.core.entity.AssetEntity;
import com.fluttercandies.photo_manager.core.utils.AndroidQDBUtils;
import com.fluttercandies.photo_manager.core.utils.DBUtils;
import com.fluttercandies.photo_manager.core.utils.IDBUtils;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.ArraysKt;

import androidx.exifinterface.media.ExifInterface;

import kotlin.io.FilesKt;

import com.fluttercandies.photo_manager.util.VideoUtils;

import kotlin.text.StringsKt;

public final class MediaSaver {
    public final static ExecutorService executor = Executors.newFixedThreadPool(5);
    public final ArrayList requests;
    public final Context context;

    /**
     * When false on API 29 or higher, the Android Q helper is used; when true, the legacy DBUtils
     * helper is used on every version.
     */
    public boolean scopedStorage;

    public MediaSaver(Context context) {
        this.context = context;
        this.requests = new ArrayList();
    }

    public final IDBUtils getStorageStrategy() {
        // For example, scopedStorage false on API 30 gives AndroidQDBUtils, while API 28 gives
        // DBUtils whatever the flag is.
        return (!this.scopedStorage && Build.VERSION.SDK_INT >= 29) ? AndroidQDBUtils.INSTANCE : DBUtils.INSTANCE;
    }

    public final Uri getAssetUri(final String id) {
        final AssetEntity result = getStorageStrategy().getAssetEntity(this.context, id, true);
        // An unknown id fails with a RuntimeException that names it, rather than returning null.
        if (result == null) {
            throw new RuntimeException("Failed to find asset ".concat(id));
        }
        return result.getUri();
    }

    public final AssetEntity saveImage(
        final String file,
        final String title,
        final String description,
        final String folder,
        final Integer orientation,
        final Double latitude,
        final Double longitude,
        final Long dateTaken
    ) throws IOException {
        final IDBUtils strategy = getStorageStrategy();
        IDBUtils.Companion storageConfig = IDBUtils.Companion;
        final Context ctx = this.context;
        IDBUtils.Companion.checkDirs(file);
        final File file2 = new File(file);
        FileInputStream is = new FileInputStream(file2);
        final String mimeType = URLConnection.guessContentTypeFromName(title);
        String mimeType2;
        if ((mimeType2 = mimeType) == null) {
            mimeType2 = URLConnection.guessContentTypeFromName(file);
            if ((mimeType2 = mimeType2) == null) {
                mimeType2 = URLConnection.guessContentTypeFromStream((InputStream) is);
                // Sniffing consumes bytes, so the stream is reopened to let ExifInterface read
                // from the start.
                is.close();
                is = new FileInputStream(file2);
                if ((mimeType2 = mimeType2) == null) {
                    mimeType2 = "image/*";
                }
            }
        }
        ExifInterface exifReader;
        // Missing EXIF size tags give 0 for width and height.
        final int width = (exifReader = new ExifInterface(is)).getAttributeInt("ImageWidth", 0);
        final int height = exifReader.getAttributeInt("ImageLength", 0);
        is.close();
        int intValue = 0;
        // An explicit orientation argument wins. Otherwise, above Android Q the EXIF rotation in
        // degrees is used, and below it orientation stays 0.
        readOrientation:
        {
            if (orientation != null) {
                intValue = orientation;
            }
            else {
                if (!storageConfig.isAboveAndroidQ()) {
                    break readOrientation;
                }
                intValue = exifReader.getRotationDegrees();
            }
        }
        double[] array;
        // Above Android Q only the caller's coordinates are used, and both must be given. Below
        // it, the EXIF lat/long is read, which may be null.
        if (storageConfig.isAboveAndroidQ()) {
            if (latitude != null && longitude != null) {
                array = new double[] { latitude, longitude };
            }
            else {
                array = null;
            }
        }
        else {
            array = exifReader.getLatLong();
        }
        // This fresh stream from the start of the file is the one handed to insertUri.
        final FileInputStream inputStream = new FileInputStream(file2);
        boolean isExternal = false;
        // Below Android Q, a file whose absolute path starts with the external storage root is
        // flagged, and its path is then stored as _data; this is a plain prefix match on the path
        // string.
        if (!storageConfig.isAboveAndroidQ()) {
            final File externalStorageDirectory = Environment.getExternalStorageDirectory();
            final String absolutePath = file2.getAbsolutePath();
            final String path = externalStorageDirectory.getPath();
            isExternal = StringsKt.startsWith(absolutePath, path, false);
        }
        // date_added and date_modified are in seconds while datetaken is in milliseconds, hence
        // now * 1000 as its default.
        final long now = System.currentTimeMillis() / 1000L;
        final ContentValues values = new ContentValues();
        values.put("media_type", (Integer)1);
        values.put("description", description);
        values.put("_display_name", title);
        values.put("mime_type", mimeType2);
        values.put("title", title);
        values.put("date_added", now);
        values.put("date_modified", now);
        values.put("width", width);
        values.put("height", height);
        if (storageConfig.isAboveAndroidQ()) {
            Long taken;
            if (dateTaken != null) {
                taken = dateTaken;
            }
            else {
                taken = now * 1000L;
            }
            values.put("datetaken", taken);
            values.put("orientation", intValue);
            // A blank folder leaves relative_path unset.
            if (!StringsKt.isBlank(folder)) {
                values.put("relative_path", folder);
            }
        }
        // Latitude is the first element and longitude the last of the two-element array.
        if (array != null) {
            values.put("latitude", ArraysKt.first(array));
            values.put("longitude", ArraysKt.last(array));
        }
        if (isExternal) {
            values.put("_data", file);
        }
        final Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The same isExternal flag that decided _data is passed on to insertUri.
        return strategy.insertUri(ctx, (InputStream)inputStream, external, values, isExternal);
    }

    public final AssetEntity saveImageBytes(final byte[] bArr, final String filename, final String title, final String description, final String folder, final Integer orientation, final Double latitude, final Double longitude, final Long dateTaken) throws IOException {
        final IDBUtils strategy = getStorageStrategy();
        IDBUtils.Companion storageConfig = IDBUtils.Companion;
        final Context ctx = this.context;
        ByteArrayInputStream is = new ByteArrayInputStream(bArr);
        final String mimeType = URLConnection.guessContentTypeFromName(filename);
        String mimeType2;
        if ((mimeType2 = mimeType) == null) {
            // Sniffing advances the stream, so a new ByteArrayInputStream over the same bytes is
            // made for EXIF.
            mimeType2 = URLConnection.guessContentTypeFromStream((InputStream)is);
            is = new ByteArrayInputStream(bArr);
            if ((mimeType2 = mimeType2) == null) {
                mimeType2 = "image/*";
            }
        }
        ExifInterface exifReader;
        final int width = (exifReader = new ExifInterface(is)).getAttributeInt("ImageWidth", 0);
        final int height = exifReader.getAttributeInt("ImageLength", 0);
        int intValue = 0;
        readOrientation:
        {
            if (orientation != null) {
                intValue = orientation;
            }
            else {
                if (!storageConfig.isAboveAndroidQ()) {
                    break readOrientation;
                }
                intValue = exifReader.getRotationDegrees();
            }
        }
        double[] array;
        if (storageConfig.isAboveAndroidQ()) {
            if (latitude != null && longitude != null) {
                array = new double[] { latitude, longitude };
            }
            else {
                array = null;
            }
        }
        else {
            array = exifReader.getLatLong();
        }
        // A third stream over the bytes feeds insertUri. No _data is set and false is passed,
        // since there is no source file path.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(bArr);
        final long now = System.currentTimeMillis() / 1000L;
        final ContentValues values = new ContentValues();
        values.put("media_type", (Integer)1);
        values.put("description", description);
        values.put("_display_name", title);
        values.put("mime_type", mimeType2);
        values.put("title", title);
        values.put("date_added", now);
        values.put("date_modified", now);
        values.put("width", width);
        values.put("height", height);
        if (storageConfig.isAboveAndroidQ()) {
            Long taken;
            if (dateTaken != null) {
                taken = dateTaken;
            }
            else {
                taken = now * 1000L;
            }
            values.put("datetaken", taken);
            values.put("orientation", intValue);
            if (!StringsKt.isBlank(folder)) {
                values.put("relative_path", folder);
            }
        }
        if (array != null) {
            values.put("latitude", ArraysKt.first(array));
            values.put("longitude", ArraysKt.last(array));
        }
        final Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return strategy.insertUri(ctx, (InputStream)inputStream, external, values, false);
    }

    public final AssetEntity saveVideo(
        final String file,
        final String title,
        final String description,
        final String folder,
        final Integer orientation,
        final Double latitude,
        final Double longitude,
        final Long dateTaken
    ) throws IOException {
        final IDBUtils strategy = getStorageStrategy();
        IDBUtils.Companion storageConfig = IDBUtils.Companion;
        final Context ctx = this.context;
        IDBUtils.Companion.checkDirs(file);
        final File file2 = new File(file);
        FileInputStream is = new FileInputStream(file2);
        final String mimeType = URLConnection.guessContentTypeFromName(title);
        String mimeType2;
        if ((mimeType2 = mimeType) == null) {
            mimeType2 = URLConnection.guessContentTypeFromName(file);
            if ((mimeType2 = mimeType2) == null) {
                mimeType2 = URLConnection.guessContentTypeFromStream((InputStream)is);
                is.close();
                is = new FileInputStream(file2);
                if ((mimeType2 = mimeType2) == null) {
                    mimeType2 = "video/*";
                }
            }
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        // If the player rejects the file, the player and the open stream are released and the
        // error is rethrown, so nothing is inserted.
        try {
            mediaPlayer.setDataSource(file);
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            is.close();
            throw e;
        }
        // The error listener returns true, which marks player errors as handled.
        mediaPlayer.setOnErrorListener((MediaPlayer.OnErrorListener) (mp, what, extra) -> true);
        VideoUtils.VideoInfo info;
        // Read size and duration; fall back to empty info when the player cannot prepare.
        readVideoInfo:
        {
            // A prepare failure of any kind is not fatal: the player is released and width, height
            // and duration go into the values as null.
            try {
                mediaPlayer.prepare();
            } catch (Throwable e) {
                mediaPlayer.release();
                info = new VideoUtils.VideoInfo(null, null, null);
                break readVideoInfo;
            }
            mediaPlayer.getVideoHeight();
            info = new VideoUtils.VideoInfo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), mediaPlayer.getDuration());
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        final ExifInterface exifReader = new ExifInterface((InputStream)is);
        is.close();
        int intValue = 0;
        // Starts as null so that, above Android Q without both coordinates, no location is
        // written.
        double[] array = null;
        readOrientation:
        {
            if (orientation != null) {
                intValue = orientation;
            }
            else {
                if (!storageConfig.isAboveAndroidQ()) {
                    break readOrientation;
                }
                intValue = exifReader.getRotationDegrees();
            }
        }
        if (storageConfig.isAboveAndroidQ()) {
            if (latitude != null && longitude != null) {
                array = new double[] { latitude, longitude };
            }
        }
        else {
            array = exifReader.getLatLong();
        }
        final FileInputStream inputStream = new FileInputStream(file2);
        boolean isExternal = false;
        if (!storageConfig.isAboveAndroidQ()) {
            final File externalStorageDirectory = Environment.getExternalStorageDirectory();
            final String absolutePath = file2.getAbsolutePath();
            final String path = externalStorageDirectory.getPath();
            isExternal = StringsKt.startsWith(absolutePath, path, false);
        }
        final long now = System.currentTimeMillis() / 1000L;
        final ContentValues values = new ContentValues();
        // media_type 3 marks a video, where the image methods use 1.
        values.put("media_type", (Integer)3);
        values.put("description", description);
        values.put("title", title);
        values.put("_display_name", title);
        values.put("mime_type", mimeType2);
        values.put("date_added", now);
        values.put("date_modified", now);
        values.put("duration", info.duration);
        values.put("width", info.width);
        values.put("height", info.height);
        if (storageConfig.isAboveAndroidQ()) {
            Long taken;
            if (dateTaken != null) {
                taken = dateTaken;
            }
            else {
                taken = now * 1000L;
            }
            values.put("datetaken", taken);
            values.put("orientation", intValue);
            if (!StringsKt.isBlank(folder)) {
                values.put("relative_path", folder);
            }
        }
        else {
            // Below Android Q, _data points to a new file in the Movies folder named by the
            // current milliseconds plus the source's extension, such as <millis>.mp4. checkDirs
            // runs on a path built from the title inside that folder.
            final File file3 = new File(Environment.getExternalStorageDirectory().getPath(), Environment.DIRECTORY_MOVIES);
            final String path2 = new File(file3, title).getPath();
            IDBUtils.Companion.checkDirs(path2);
            values.put("_data", new File(file3, Diagnostics.concat(String.valueOf(System.currentTimeMillis()), ".", FilesKt.getExtension(file2))).getAbsolutePath());
        }
        if (array != null) {
            values.put("latitude", ArraysKt.first(array));
            values.put("longitude", ArraysKt.last(array));
        }
        // When the source already sits under external storage, this put replaces the Movies path
        // set above, because the later put wins.
        if (isExternal) {
            values.put("_data", file);
        }
        final Uri external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return strategy.insertUri(ctx, (InputStream)inputStream, external, values, isExternal);
    }
}

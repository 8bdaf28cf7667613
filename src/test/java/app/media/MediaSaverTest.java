/*
 * Checks MediaSaver saving image bytes, an image file and a video file into the MediaStore, and
 * finding a saved item again by its id. An in-memory provider registered under the media authority
 * records each insert and answers the lookup query, while the shadow content resolver gives each
 * expected row Uri a byte buffer as its output stream. Each test checks the returned AssetEntity,
 * the inserted row's columns and that the written bytes equal the source. The provider is
 * recreated before every test, so the first insert always gets id 1, which is why the expected
 * Uris end in 1.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import androidx.exifinterface.media.ExifInterface;

import com.fluttercandies.photo_manager.core.entity.AssetEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** MediaSaver writes a picture into the MediaStore (a small in-memory media provider here). */
@RunWith(RobolectricTestRunner.class)
public class MediaSaverTest {
    /** Keeps the inserted rows; refuses inserts while {@link #refuse} is set. */
    public static final class MediaProvider extends ContentProvider {
        /** Rows by the Uri the insert answered (images and videos count their ids together). */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        /**
         * While set, insert returns null, which MediaSaver reports as an IOException containing
         * "Cannot insert".
         */
        boolean refuse;
        /**
         * One counter for every table, so an image and a video in the same test would get ids 1
         * and 2.
         */
        long nextId = 1;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            long id = nextId++;
            Uri row = ContentUris.withAppendedId(uri, id);
            // The values are copied, so the stored row does not change if the caller reuses its
            // ContentValues.
            rows.put(row, new ContentValues(values));
            return row;
        }

        /**
         * Looks up the exact row Uri and ignores the selection and sort order; an unknown Uri
         * gives an empty cursor, which makes getAssetUri fail.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            ContentValues row = rows.get(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (row != null) {
                // Column values are always given as display name then mime type, in that order.
                cursor.addRow(new Object[]{row.getAsString("_display_name"), row.getAsString("mime_type")});
            }
            return cursor;
        }
    }

    private MediaProvider provider;
    private MediaSaver saver;

    @Before
    public void setUp() {
        // Registered under the MediaStore authority, so resolver calls on MediaStore Uris reach
        // this provider.
        provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        saver = new MediaSaver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedImageBytesBecomeAMediaStoreImage() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // openOutputStream on the first image row returns this buffer, so the bytes MediaSaver
        // writes can be compared.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};
        AssetEntity asset = saver.saveImageBytes(png, "gift.png", "gift.png", "a gift", "Pictures/Live", null, null, null, null);
        assertEquals("gift.png", asset.getDisplayName());
        assertEquals("image/png", asset.getMimeType());
        ContentValues row = provider.rows.get(asset.getUri());
        assertEquals("Pictures/Live", row.getAsString("relative_path"));
        // 1 is the MediaStore media type for images.
        assertEquals(1, (int) row.getAsInteger("media_type"));
        assertArrayEquals(png, written.toByteArray());
        // Looks up the id through the provider's query to rebuild the same Uri.
        assertEquals(asset.getUri(), saver.getAssetUri(String.valueOf(asset.getId())));
    }

    @Test
    public void aRefusedInsertOrAnUnknownIdFails() {
        provider.refuse = true;
        try {
            saver.saveImageBytes(new byte[]{1, 2, 3}, "x.jpg", "x.jpg", "", "", null, null, null, null);
            fail("the refused insert must fail");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("Cannot insert"));
        }
        try {
            // Id 42 was never inserted, so the query comes back empty.
            saver.getAssetUri("42");
            fail("an unknown id must fail");
        } catch (RuntimeException expected) {
            assertEquals("Failed to find asset 42", expected.getMessage());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedPhotoFileAppearsInTheGalleryWithItsExifSizeAndRotation() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF rotate-90 must appear as 90 in the row's orientation column.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri expected = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(expected, written);

        // 1234L is expected back unchanged as the row's datetaken.
        AssetEntity asset = saver.saveImage(photo.getPath(), "photo.jpg", "from the room", "Pictures/Live", null, null, null, 1234L);
        assertEquals(expected, asset.getUri());
        assertEquals(1, asset.getType());
        ContentValues row = provider.rows.get(expected);
        assertEquals("image/jpeg", row.getAsString("mime_type"));
        assertEquals(64, (int) row.getAsInteger("width"));
        assertEquals(48, (int) row.getAsInteger("height"));
        assertEquals(90, (int) row.getAsInteger("orientation"));
        assertEquals(1234L, (long) row.getAsLong("datetaken"));
        assertEquals("Pictures/Live", row.getAsString("relative_path"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), written.toByteArray());
    }

    @Test
    public void savedVideoBecomesAMediaStoreVideoWithItsDuration() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "video bytes".getBytes("UTF-8"));
        // The shadow media player reports 5000 ms for this path, which becomes the row's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Uri expected = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(expected, written);

        AssetEntity asset = saver.saveVideo(clip.getPath(), "clip.mp4", "", "", 0, null, null, null);
        // 3 is the MediaStore media type for videos, checked on both the asset and the row.
        assertEquals(3, asset.getType());
        assertEquals("video/mp4", asset.getMimeType());
        ContentValues row = provider.rows.get(expected);
        assertEquals(3, (int) row.getAsInteger("media_type"));
        assertEquals(5000, (int) row.getAsInteger("duration"));
        // A blank folder leaves relative_path to the media store's default.
        assertTrue(!row.containsKey("relative_path"));
        assertArrayEquals("video bytes".getBytes("UTF-8"), written.toByteArray());
        // Id "1" is found in the video table through the same query path.
        assertEquals(expected, saver.getAssetUri("1"));
    }
}

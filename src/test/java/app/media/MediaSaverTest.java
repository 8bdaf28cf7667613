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
import android.provider.MediaStore;

import com.fluttercandies.photo_manager.core.entity.AssetEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** MediaSaver writes a picture into the MediaStore (a small in-memory media provider here). */
@RunWith(RobolectricTestRunner.class)
public class MediaSaverTest {
    /** Keeps the inserted rows; refuses inserts while {@link #refuse} is set. */
    public static final class MediaProvider extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        boolean refuse;
        long nextId = 1;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            long id = nextId++;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            if (row != null && uri.toString().contains("/images/")) {
                cursor.addRow(new Object[]{row.getAsString("_display_name"), row.getAsString("mime_type")});
            }
            return cursor;
        }
    }

    private MediaProvider provider;
    private MediaSaver saver;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        saver = new MediaSaver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedImageBytesBecomeAMediaStoreImage() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};
        AssetEntity asset = saver.saveImageBytes(png, "gift.png", "gift.png", "a gift", "Pictures/Live", null, null, null, null);
        assertEquals("gift.png", asset.getDisplayName());
        assertEquals("image/png", asset.getMimeType());
        ContentValues row = provider.rows.get(asset.getId());
        assertEquals("Pictures/Live", row.getAsString("relative_path"));
        assertEquals(1, (int) row.getAsInteger("media_type"));
        assertArrayEquals(png, written.toByteArray());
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
            saver.getAssetUri("42");
            fail("an unknown id must fail");
        } catch (RuntimeException expected) {
            assertEquals("Failed to find asset 42", expected.getMessage());
        }
    }
}

/*
 * Exercises the media_upload bridge action end to end against a local BackendServer: an image is
 * first picked through user_pickImage, and the local path from that reply is then sent for upload.
 * The test checks that the reply's path names the copy the backend stored, and that an oversized
 * camera photo is re-encoded as a smaller JPEG that keeps its orientation tag and leaves no
 * temporary file behind. It also checks the error replies for a missing file and for an upload the
 * backend refuses. One SDK instance and one fragment serve every step, so the steps run in order
 * and share the picked file.
 */
package com.zb.live.sdk;

import static com.zb.live.sdk.LiveSdkMediaPickTest.PERMISSION;
import static com.zb.live.sdk.LiveSdkMediaPickTest.ask;
import static com.zb.live.sdk.LiveSdkMediaPickTest.pickerAnswers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.bridge.DomainPoolEnvironments;
import backend.BackendServer;
import live.room.RoomFeedTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A picked image uploaded through the bridge (media_upload): the reply's path is where the
 * backend keeps the file; a large picture is compressed first; a missing file and a refused
 * upload answer with their errors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSdkMediaUploadTest {
    /**
     * Encodes a blank ARGB bitmap of the given size as PNG. PNG is lossless, so the test can
     * compare the uploaded bytes with these bytes one for one.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A camera photo whose rotation is stored only in its orientation tag. */
    private static byte[] turnedJpeg(int width, int height) throws Exception {
        // ExifInterface can only rewrite tags in a file, so the JPEG is written to a temporary
        // file first and read back after the tag is saved.
        File file = File.createTempFile("camera", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the tag says the image is rotated; the pixels stay 4000 wide by 3000 high, so the
        // test can check that the tag survives compression and not a rotation of the pixels.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Serves the image bytes from a content URI under the given id, then answers the system picker
     * with that URI. Returns the local path the SDK reports for its copy of the picked file.
     */
    private static String pick(LiveContainerFragment container, FragmentActivity host, String id, byte[] image)
            throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        // Robolectric's content resolver returns nothing for an unregistered URI, so the stream
        // must be registered before the picker answer points at it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(image));
        JSONObject picked = ask(container, "user_pickImage", "{}", "pick" + id, pickerAnswers(host, "image/*", uri));
        // Fails at once with the whole reply when the pick did not succeed, because every later
        // step depends on the returned path.
        assertEquals(picked.toString(), 0, picked.getInt("code"));
        return picked.getJSONObject("data").getString("path");
    }

    @Test
    public void pickedImageIsStoredByTheBackend() throws Exception {
        BackendServer server = BackendServer.start(1);
        try {
            server.registerApp("media-app", "media-secret");
            RoomFeedTest.useBackend(server);
            // Uses the SDK's default domain setup with the app id and secret registered on the
            // server just above, so that uploads go through to this server.
            LiveSDK.initialize(RuntimeEnvironment.getApplication(),
                    new LiveConfig("media-app", "host-7", "media-secret", false, null, null, "https://h5-sdk.example"));
            // The picker path checks this permission before it opens, so it is granted before any
            // pick.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            Fragment fragment = LiveSDK.createFragment(LiveTheme.DARK);
            // commitNow attaches the fragment synchronously, so its bridge is ready for the first
            // ask call.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            LiveContainerFragment container = (LiveContainerFragment) fragment;

            // A small picture goes up as it was picked.
            byte[] small = png(320, 240);
            String picked = pick(container, host, "1", small);
            // The purpose has padding and a capital letter, and the stored path is still expected
            // under /chat/, so the purpose is normalised before it becomes part of the path.
            JSONObject sent = ask(container, "media_upload", new JSONObject().put("path", picked)
                    .put("purpose", " Chat ").toString(), "up1", null);
            assertEquals(sent.toString(), 0, sent.getInt("code"));
            String stored = sent.getJSONObject("data").getString("path");
            assertTrue(stored, stored.contains("/chat/"));
            // The small image must arrive unchanged; any re-encoding would change the PNG bytes.
            assertArrayEquals(small, server.uploaded(stored));

            // A picture past 1920x1080 is compressed to a JPEG within the bounds that keeps its
            // orientation; the copy is removed after.
            String large = pick(container, host, "2", turnedJpeg(4000, 3000));
            // Sends the path under the localPath key, not path, so both parameter names must be
            // accepted.
            JSONObject sentLarge = ask(container, "media_upload", "{\"localPath\":\"" + large + "\"}", "up2", null);
            assertEquals(sentLarge.toString(), 0, sentLarge.getInt("code"));
            byte[] jpeg = server.uploaded(sentLarge.getJSONObject("data").getString("path"));
            Bitmap kept = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // 4000x3000 is fitted inside 1920x1080 by the smaller factor: 1080/3000 = 0.36 rather
            // than 1920/4000 = 0.48. That gives 4000*0.36 = 1440 by 3000*0.36 = 1080.
            assertEquals(1440, kept.getWidth());
            assertEquals(1080, kept.getHeight());
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new ByteArrayInputStream(jpeg))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
            // Compression writes its copy to the cache directory under an upload_ prefix, and none
            // may remain once the upload has finished.
            assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().listFiles(
                    (File f) -> f.getName().startsWith("upload_")).length);

            // A missing file, and an upload the backend refuses, answer with their errors.
            JSONObject missing = ask(container, "media_upload", "{\"path\":\"/no/such/picture.png\"}", "up3", null);
            assertEquals(400, missing.getInt("code"));
            assertEquals("file not found", missing.getString("message"));
            // With a 100-byte limit the backend refuses the earlier small picture, and that
            // refusal must come back to the page as 413.
            server.setUploadLimit(100);
            JSONObject refused = ask(container, "media_upload", new JSONObject().put("path", picked).toString(), "up4", null);
            assertEquals(413, refused.getInt("code"));
            assertEquals("file too large", refused.getString("message"));
            // A refused upload must not delete the user's picked file.
            assertTrue(Files.exists(Paths.get(picked)));
        } finally {
            // Resets the domain pool override so that later tests in the same process do not keep
            // routing to this closed server.
            DomainPoolEnvironments.override(null);
            server.close();
        }
    }
}

/*
 * Runs DispatchTask with kind 5 on ImageCompressorPlugin and reads the Flutter reply only after
 * the main looper is idled. Native graphics mode gives real bitmap encoding and decoding. This
 * lets the test build a PNG as input and measure the JPEG that comes back.
 */
package app.dispatch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.image.ImageCompressorPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** dispatch2 kind 5: compress an image for a Flutter call and answer on the main thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressionTaskTest {
    /**
     * Records whichever MethodChannel.Result method is called. notImplemented is stored as an
     * error code, so it also shows up in the errorCode checks.
     */
    static final class Reply implements MethodChannel.Result {
        Object success;
        String errorCode;
        String errorMessage;

        @Override public void success(Object result) { success = result; }
        @Override public void error(String code, String message, Object details) { errorCode = code; errorMessage = message; }
        @Override public void notImplemented() { errorCode = "notImplemented"; }
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void scalesDownToTheRequestedBoundAndRepliesOnMain() {
        Map<String, Object> args = new HashMap<>();
        args.put("maxWidth", 100);
        args.put("maxHeight", 100);
        Reply reply = new Reply();
        // A 400x200 image bounded by 100x100. Width is the limiting side, giving a scale of
        // 100/400 = 0.25. The expected result is therefore 100x50, with the aspect ratio kept.
        new DispatchTask(png(400, 200), new ImageCompressorPlugin(), new MethodCall("compress", args), reply, 5).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reply.errorCode);
        byte[] jpeg = (byte[]) reply.success;
        assertNotNull(jpeg);
        Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, out.getWidth());
        assertEquals(50, out.getHeight());
    }

    @Test
    public void undecodableBytesReplyWithTheCompressionError() {
        Reply reply = new Reply();
        // Three bytes that form no image, sent with null arguments. The reply must be
        // IMAGE_COMPRESSION_ERROR with a message mentioning decode, and no success value.
        new DispatchTask(new byte[]{1, 2, 3}, new ImageCompressorPlugin(), new MethodCall("compress", null), reply, 5).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reply.success);
        assertEquals("IMAGE_COMPRESSION_ERROR", reply.errorCode);
        assertTrue(reply.errorMessage.contains("decode"));
    }
}

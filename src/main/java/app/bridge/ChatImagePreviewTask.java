/*
 * Coroutine body that reads only the image bounds first, decodes with a power-of-two sample size,
 * scales so the long edge is at most 480 px, compresses to JPEG at quality 72 and base64-encodes
 * the result. Any failure while decoding is logged and leaves the preview empty, but the callback
 * is still answered with success, the path and the url.
 */
package app.bridge;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import kotlin.jvm.functions.Function2;
import app.logging.BridgeLogger;
import widget.BridgeCallback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Builds a downscaled JPEG data URL preview of a chat image and reports it,
 * together with the local path, through the bridge callback.
 */
public final class ChatImagePreviewTask extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Used both as the file to decode and as the value returned under path and url.
     */
    public final String path;
    public final BridgeCallback callback;

    public ChatImagePreviewTask(String path, BridgeCallback callback, Continuation continuation) {
        super(2, continuation);
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Builds a fresh instance through create and runs invokeSuspend at once with Unit; there
        // is no suspension point, so the whole task, including the response, completes inside this
        // call.
        ChatImagePreviewTask task = (ChatImagePreviewTask) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies path and callback into a new instance bound to the given completion; the value
        // argument is not used.
        return new ChatImagePreviewTask(path, callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // A failed resume result is rethrown before any file access.
            ResultKt.throwOnFailure(result);
            String cachedPath = this.path;
            String preview = null;
            try {
                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                boundsOptions.inJustDecodeBounds = true;
                // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels
                // are allocated; if they are not both positive, the preview stays null.
                BitmapFactory.decodeFile(cachedPath, boundsOptions);
                int width = boundsOptions.outWidth;
                int height = boundsOptions.outHeight;
                if (width > 0 && height > 0) {
                    int longEdge = Math.max(width, height);
                    int inSample;
                    // halve the decode size until the long edge is at most 960 px
                    for (inSample = 1; longEdge / inSample > 960; inSample *= 2) {}
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = inSample;
                    Bitmap decoded = BitmapFactory.decodeFile(cachedPath, decodeOptions);
                    if (decoded != null) {
                        int maxEdge = Math.max(decoded.getWidth(), decoded.getHeight());
                        // Example: a decoded 500x375 image gives scale 480/500 = 0.96 and a target
                        // of 480x360. An image whose long edge is already at most 480 keeps scale
                        // 1 and is reused, and the guard on maxEdge avoids division by zero.
                        float scale = Math.min(1.0F, 480.0F / (maxEdge < 1 ? 1 : maxEdge));
                        int targetWidth = (int) (decoded.getWidth() * scale);
                        // Clamping to 1 keeps a very thin image from scaling to a zero dimension.
                        if (targetWidth < 1) {
                            targetWidth = 1;
                        }
                        int targetHeight = (int) (decoded.getHeight() * scale);
                        if (targetHeight < 1) {
                            targetHeight = 1;
                        }
                        Bitmap scaled;
                        if (targetWidth == decoded.getWidth() && targetHeight == decoded.getHeight()) {
                            scaled = decoded;
                        } else {
                            scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
                            // createScaledBitmap may return its source, so the original is
                            // recycled only when a new bitmap was made.
                            if (scaled != decoded) {
                                decoded.recycle();
                            }
                            Objects.requireNonNull(scaled);
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        scaled.compress(Bitmap.CompressFormat.JPEG, 72, stream);
                        // After compression, the one remaining bitmap is recycled; the encoded
                        // bytes already sit in the stream.
                        if (scaled != decoded) {
                            scaled.recycle();
                        } else {
                            decoded.recycle();
                        }
                        // NO_WRAP keeps the base64 on one line, so the data URL contains no line
                        // breaks.
                        preview = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                    }
                }
            } catch (Throwable e) {
                // Decode and encode errors are only logged, and the response below still reports
                // success.
                BridgeLogger.warn("BridgeDispatcher", "chat preview failed: " + e.getMessage(), null);
            }
            // A missing preview becomes an empty string, so the response always carries the
            // preview key.
            String previewStr = preview == null ? "" : preview;
            JSONObject object = new JSONObject().put("path", cachedPath).put("url", cachedPath).put("preview", previewStr);
            callback.respond(0, "success", object);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // JSON errors from building the response and failure results escape here unwrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package app.live.capture;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Picks one file of a MIME type for the page. The container registers one on
 * {@code PayBridgeContext.picker}; the result is {@code (path, error)}: a local path on success,
 * an error such as "permission_denied", or both null when the user picked nothing.
 */
public interface PickerController {
    void pick(String mimeType, Function2<? super String, ? super String, Unit> onResult);
}

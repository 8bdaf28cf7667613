/*
 * Logs ML Kit's frame-format warning when five frames with format -1 arrive within five seconds,
 * at most once every five seconds. Frames of any other format are ignored.
 */
package mlkit.vision;

import com.google.android.gms.common.internal.GmsLogger;
import com.google.android.gms.common.internal.Preconditions;

import com.google.mlkit.vision.common.InputImage;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public final class StreamingFormatChecker {
    public static final GmsLogger LOGGER = new GmsLogger("StreamingFormatChecker", "");
    /**
     * Times of the last five frames with format -1, oldest first.
     */
    public final LinkedList recentFrameTimes = new LinkedList();
    /**
     * -1 means no warning has been logged yet.
     */
    public long lastWarningTime = -1;

    public final void checkFrame(InputImage frameData) {
        if (frameData.getFormat() == -1) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            LinkedList time = this.recentFrameTimes;
            time.add(Long.valueOf(elapsedRealtime));
            if (time.size() > 5) {
                time.removeFirst();
            }
            if (time.size() == 5) {
                Long elapsed = (Long) time.peekFirst();
                Preconditions.checkNotNull(elapsed);
                // Example: frames at 1000, 1800, 2600, 3400 and 4200 ms span 3200 ms, under 5000.
                // A warning is then logged if none was logged yet or the last one is at least 5000
                // ms old.
                if (elapsedRealtime - elapsed.longValue() < 5000) {
                    long l = this.lastWarningTime;
                    if (l == -1 || elapsedRealtime - l >= TimeUnit.SECONDS.toMillis(5L)) {
                        this.lastWarningTime = elapsedRealtime;
                        GmsLogger location = LOGGER;
                        if (location.canLog(5)) {
                            location.w("StreamingFormatChecker", ("ML Kit has detected that you seem to pass camera frames to the detector as a Bitmap object. This is inefficient. Please use YUV_420_888 format for camera2 API or NV21 format for (legacy) camera API and directly pass down the byte array to ML Kit."));
                        }
                    }
                }
            }
        }
    }
}

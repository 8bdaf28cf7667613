package app.gift;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The gift queue with the SVGA stand-in: a file that fails moves the queue on to the next gift. */
@RunWith(RobolectricTestRunner.class)
public class GiftManagerTest {
    // The manager holds its container weakly (the screen owns it): the test keeps it from the GC.
    private FrameLayout container;

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void failedGiftMovesQueueOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GiftManager gifts = new GiftManager(context);
        container = new FrameLayout(context);
        gifts.attach(container);
        // Cached already: a broken file (not SVGA) and a valid one (zlib header). The broken one
        // is refetched once from a source that cannot answer, then fails.
        String bad = "http://127.0.0.1:9/bad.svga";
        String good = "http://127.0.0.1:9/good.svga";
        write(gifts.cacheFile(bad), "not an animation".getBytes());
        write(gifts.cacheFile(good), new byte[] {0x78, (byte) 0x9c, 1, 2});
        GiftPlayItem first = new GiftPlayItem(bad, 1, true, gifts.epoch, 0);
        GiftPlayItem second = new GiftPlayItem(good, 1, true, gifts.epoch, 0);
        gifts.queue.addLast(first);
        gifts.queue.addLast(second);
        gifts.pump();
        for (int i = 0; i < 3000 && (gifts.current == null || !good.equals(gifts.current.source)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertSame(good, gifts.current.source);
        assertTrue(gifts.queue.isEmpty());
        // The good gift plays for one second (stand-in) and then the queue is idle.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(gifts.current);
    }
}

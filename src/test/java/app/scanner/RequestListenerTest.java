package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class RequestListenerTest {
    @Test
    public void cancelRunsTheAttachedActionOnceAndStopsTheRequest() {
        RequestListener listener = new RequestListener();
        AtomicInteger aborted = new AtomicInteger();
        listener.attach(() -> { aborted.incrementAndGet(); return kotlin.Unit.INSTANCE; });
        listener.ensureActive();
        listener.cancel();
        listener.cancel();
        assertEquals(1, aborted.get());
        assertTrue(listener.isCancelled());
        try {
            listener.checkReady();
            fail("a cancelled request must not go on");
        } catch (CancellationException expected) {
        }
        // An action attached after the cancel runs at once.
        listener.attach(() -> { aborted.incrementAndGet(); return kotlin.Unit.INSTANCE; });
        assertEquals(2, aborted.get());
    }

    @Test
    public void apiErrorKeepsCodeStatusAndMessage() {
        ScannerApiException error = new ScannerApiException(6002, 403, "no access");
        assertEquals(6002, error.code);
        assertEquals(403, error.getStatus());
        assertEquals("no access", error.getMessage());
    }
}

package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The HTTP gate opens once: only the first release reports that paused work may resume. */
public class NetworkValidationGateTest {
    @Test
    public void releaseOpensOnce() {
        NetworkValidationGate gate = new NetworkValidationGate(false);
        assertEquals(1, gate.state.latch.getCount());
        assertTrue(gate.release());
        assertTrue(gate.state.validated);
        assertEquals(0, gate.state.latch.getCount());
        assertFalse(gate.open());
    }
}

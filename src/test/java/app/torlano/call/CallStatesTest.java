/*
 * Checks two things in CallStates. Anchor ids must be positive decimal integers without a leading
 * zero, so "0", "" and "-1" fail too. ACTIVE_STATES holds live states such as ringing as well as
 * timeout.
 */
package app.torlano.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallStatesTest {
    @Test
    public void anchorIdsArePositiveIntegersWithoutLeadingZero() {
        assertTrue(CallStates.isPositiveInteger("42"));
        assertFalse(CallStates.isPositiveInteger("042"));
        assertFalse(CallStates.isPositiveInteger("0"));
        assertFalse(CallStates.isPositiveInteger(""));
        assertFalse(CallStates.isPositiveInteger("-1"));
    }

    @Test
    public void activeStatesHoldTheEndedOnesAndTheLiveOnes() {
        assertTrue(CallStates.ENDED_STATES.contains("rejected"));
        assertFalse(CallStates.ENDED_STATES.contains("active"));
        // ACTIVE_STATES alone cannot separate a ringing call from one in timeout.
        assertTrue(CallStates.ACTIVE_STATES.contains("ringing"));
        assertTrue(CallStates.ACTIVE_STATES.contains("timeout"));
    }
}

/*
 * Calls LiveSDK before initialize. The queries and handleBack answer false instead of throwing,
 * while the wallet call, createFragment and open throw IllegalStateException.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Before initialize: nothing is ready, handleBack has nothing to close; the wallet, createFragment and open throw. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkBeforeInitTest {
    @Test
    public void beforeInitialize() {
        assertFalse(LiveSDK.isInitialized());
        assertFalse(LiveSDK.isFileUploadAvailable());
        // With no container open, handleBack has nothing to close and reports false.
        assertFalse(LiveSDK.handleBack());
        assertThrows(IllegalStateException.class, () -> LiveSDK.getWalletBalance((code, message, balance) -> { }));
        assertThrows(IllegalStateException.class, () -> LiveSDK.createFragment());
        assertThrows(IllegalStateException.class, () -> LiveSDK.open(new android.app.Activity()));
    }
}

package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void numericIdsNameTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("live_cover_placeholder", context.getResources().getResourceEntryName(2131165301));
        assertEquals("call_ringback", context.getResources().getResourceEntryName(2131623938));
    }
}

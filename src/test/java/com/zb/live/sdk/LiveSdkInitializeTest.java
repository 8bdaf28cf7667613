/*
 * Checks the LiveSDK.initialize contract through SdkRuntime's generation counter and active
 * session. setUp starts a one-domain server with two registered apps, and each initialize call
 * records the ready callback as "ready error" in reports. An equal config keeps the runtime and
 * changes only the theme, while a different config raises the generation by one and gets a new
 * session. Blank ids throw before anything changes.
 */
package com.zb.live.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.bridge.DomainPoolEnvironments;
import app.bridge.SdkRuntime;
import backend.BackendServer;
import live.room.RoomFeedTest;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LiveSDK.initialize: ready report, repeat with an equal config, config change, blank ids. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkInitializeTest {
    /**
     * Started fresh in setUp and closed in tearDown.
     */
    private BackendServer server;
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(1);
        server.registerApp("app-a", "secret");
        server.registerApp("app-b", "secret");
        RoomFeedTest.useBackend(server);
    }

    @After
    public void tearDown() {
        DomainPoolEnvironments.override(null);
        server.close();
    }

    private void initialize(String appId, String hostUid, LiveTheme theme) {
        Context context = RuntimeEnvironment.getApplication();
        LiveSDK.initialize(context, new LiveConfig(appId, hostUid, "secret", false, null, null, "https://h5-sdk.example"),
                theme, (ready, error) -> {
                    reports.add(ready + " " + error);
                    // The ready callback is a Kotlin function type, so the Java lambda must return
                    // Unit.INSTANCE.
                    return Unit.INSTANCE;
                });
    }

    @Test
    public void initializeRepeatChangeAndBlankIds() {
        initialize("app-a", "host-1", LiveTheme.LIGHT);
        assertEquals(List.of("true null"), reports);
        assertTrue(LiveSDK.isInitialized());
        // Captured so later steps can check whether a new runtime was built.
        long first = SdkRuntime.generation.get();
        Object session = SdkRuntime.activeSession;

        // Equal config: same runtime, only the theme changes.
        initialize("app-a", "host-1", LiveTheme.DARK);
        assertEquals(first, SdkRuntime.generation.get());
        assertSame(session, SdkRuntime.activeSession);
        assertEquals(LiveTheme.DARK, SdkRuntime.INSTANCE.getLiveTheme());

        // Another config: a new generation with its own session.
        initialize("app-b", "host-2", LiveTheme.LIGHT);
        // One config change moves the generation by exactly one: 1 becomes 2, for example.
        assertEquals(first + 1, SdkRuntime.generation.get());
        assertNotSame(session, SdkRuntime.activeSession);
        // The new session carries the generation it was created under.
        assertEquals(first + 1, SdkRuntime.activeSession.generation);

        // Blank ids throw before any teardown: the running runtime stays.
        assertThrows(IllegalArgumentException.class, () -> initialize("app-b", " ", LiveTheme.LIGHT));
        assertThrows(IllegalArgumentException.class, () -> initialize("", "host-2", LiveTheme.LIGHT));
        assertEquals(first + 1, SdkRuntime.generation.get());
        // Three reports from three calls that got through, including the equal-config repeat; the
        // two throwing calls added none.
        assertEquals(3, reports.size());
    }
}

/*
 * Tests PageLoadGuard's timeout on Robolectric's paused main looper. A TimeoutTask carrying a load
 * generation is posted for TIMEOUT_MS, and the failure callback records into outcomes. A load
 * fails only when the task's generation is current and the load is unfinished, and repeated
 * failures are not recorded twice. The second test also checks the version description and the URL
 * key.
 */
package widget;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import version.VersionInfo;

/** The page-load guard: the 15 s timeout fails only the current, unfinished load. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadGuardTest {
  private final List<Boolean> outcomes = new ArrayList<>();
  private final PageLoadGuard guard = new PageLoadGuard(
      () -> new VersionInfo("1.2.3", 42L, 1), () -> Unit.INSTANCE, probe -> Unit.INSTANCE,
      failed -> { outcomes.add(failed); return Unit.INSTANCE; });

  @Test public void timeoutFailsTheCurrentLoadOnce() {
    guard.generation = 1;
    guard.handler.postDelayed(new PageLoadGuard.TimeoutTask(1, guard), PageLoadGuard.TIMEOUT_MS);
    // At 14,999 ms, one millisecond short, nothing has fired yet.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_999));
    assertEquals(Arrays.asList(), outcomes);
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    // The timeout has already failed this load, so a second fail adds no outcome.
    guard.fail();
    assertEquals(Arrays.asList(true), outcomes);
  }

  @Test public void staleOrFinishedLoadsAreLeftAlone() {
    guard.generation = 2;
    // This task is from generation 1 while the guard is on 2, so it is ignored.
    new PageLoadGuard.TimeoutTask(1, guard).run();
    guard.setFinished(true);
    new PageLoadGuard.TimeoutTask(2, guard).run();
    assertEquals(Arrays.asList(), outcomes);
    assertEquals("SDK 1.0.0 / H5 1.2.3 (42)", guard.versionProvider.invoke().describe());
    // The key drops both the query and the fragment.
    assertEquals("https://h5/index.html", PageLoadGuard.keyOf("https://h5/index.html?x=1#/room"));
  }
}

package app.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.feed.ContextCompanion;
import app.feed.ContextSnapshot;
import app.scanner.RouteSnapshot;
import org.junit.Test;

public class BudgetTest {
    @Test
    public void remainingIsInMillisecondsAndALimitNeverOutlastsItsBudget() throws Exception {
        Budget budget = new Budget(8_000L);
        long left = budget.remainingMillis();
        assertTrue("8 s budget reports about 8000 ms, got " + left, left > 7_000L && left <= 8_000L);
        assertTrue(budget.limitedTo(60_000L).remaining() <= budget.remainingMs());
        assertEquals(0L, new Budget(-5L).remainingMillis());
        Budget spent = new Budget(20L);
        Thread.sleep(40L);
        assertEquals(0L, spent.remainingMillis());
    }

    @Test
    public void routeSnapshotAndFeedContextNames() {
        RouteSnapshot route = new RouteSnapshot(3L, 7L, "https://api.one.test/");
        assertEquals(3L, route.getPrimaryId());
        assertEquals(7L, route.getVersion());
        assertEquals("https://api.one.test", route.originUrl());
        assertEquals(ContextSnapshot.FOLLOW_RECOMMEND, ContextCompanion.parse(" Follow_Recommend "));
        assertEquals(null, ContextCompanion.parse("unknown"));
        assertEquals("purchased_ticket", ContextSnapshot.PURCHASED_TICKET.getName());
    }
}

package callstate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class Matrix2Test {
    @Test
    public void reportsThePeerVideoStateOnlyWhenItChanges() {
        List<Object> seen = new ArrayList<>();
        Matrix2 guard = new Matrix2(value -> { seen.add(value); return kotlin.Unit.INSTANCE; });
        guard.trackedUid = 42;
        guard.markVideoOff(true);
        guard.setMuted(true);
        guard.setMuted(false);
        assertEquals(List.of(true, false), seen);
    }
}

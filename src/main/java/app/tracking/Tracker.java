package app.tracking;

/**
 * Holds the state the threshold check of DeferredAction's default kind reads: a lookup table
 * and the baseline it compares against.
 */
public class Tracker {
    public final State state;

    public Tracker(State state) {
        this.state = state;
    }

    public static class State {
        public final Object table;
        private final long baseline;

        public State(Object table, long baseline) {
            this.table = table;
            this.baseline = baseline;
        }

        public long baseline() {
            return baseline;
        }
    }
}

package tasks;

/** Something a function reference can set off (ChatClientAction kinds 4 and 5 call {@link #trigger}). */
public interface TaskHandle {
    void trigger();
}

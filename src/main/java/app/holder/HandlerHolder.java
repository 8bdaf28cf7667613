package app.holder;

/** Holds the handler a deferred payload is given to (DeferredAction kind 11). */
public class HandlerHolder {
    public volatile Object handler;
}

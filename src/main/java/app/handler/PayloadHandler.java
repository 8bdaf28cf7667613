package app.handler;

import app.payload.Payload;

/** Handles one payload (DeferredAction kind 11). */
public interface PayloadHandler {
    void handle(Payload payload);
}

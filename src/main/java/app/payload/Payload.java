package app.payload;

/** A payload handed to a {@link app.handler.PayloadHandler}. */
public interface Payload {
}

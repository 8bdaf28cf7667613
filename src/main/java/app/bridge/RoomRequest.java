package app.bridge;

/**
 * A desired room held by the runtime: the intent's ticket and, once the IM credentials for it are
 * known, the credential request that joins it.
 */
public final class RoomRequest {
    public final ImRoomIntentTicket ticket;
    public final RoomCredentialRequest request;

    public RoomRequest(ImRoomIntentTicket ticket, RoomCredentialRequest request) {
        this.ticket = ticket;
        this.request = request;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoomRequest)) {
            return false;
        }
        RoomRequest that = (RoomRequest) other;
        return this.ticket.equals(that.ticket) && java.util.Objects.equals(this.request, that.request);
    }

    @Override
    public int hashCode() {
        return this.ticket.hashCode() * 31 + (this.request == null ? 0 : this.request.hashCode());
    }

    @Override
    public String toString() {
        return "RoomRequest(ticket=" + this.ticket + ", request=" + this.request + ")";
    }
}

/*
 * Holds connection, login and room-join state in plain fields with no locking. SDK results reach
 * them through post, which runs blocks on a one-thread executor. A login goes start, then onInit,
 * then onLogin, each step carrying a loginAttempt number so results from a superseded attempt are
 * dropped. A join carries an ImRoomInfo, and only the object still in pendingRoom counts when its
 * result arrives. Each state change ends in publish, which swaps in a new ServerConfig that other
 * threads read through the volatile snapshot field.
 */
package app.chatroom;

import app.account.ChatRoomLeaveAction;
import app.bridge.DeferredAction;
import io.agora.chat.ChatClient;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The IM engine of one ImManager (its "client"). Everything runs on one engine thread: init the
 * chat client with the app key, log in with the IM token (renew it on expiry), join the desired
 * chat room and leave a stale one, and publish every change as a ServerConfig snapshot to
 * onStateChange / onRoomSnapshot. SDK callbacks are posted back onto the engine thread.
 */
public final class ImRoomState {
    public final RoomHistoryFetcher manager;
    public final Function1 logger;
    /**
     * Scheduler wraps a ScheduledThreadPoolExecutor with a single core thread, so posted blocks do
     * not run in parallel with each other.
     */
    public final Scheduler scheduler = new Scheduler(new ScheduledThreadPoolExecutor(1, new CancelHandler(0)));
    public Function1 onRecording;
    public Function1 onRoomSnapshot;
    public Function1 onStateChange;
    /**
     * publish replaces this whole object, so readers such as getConnectionState never see a
     * half-updated state.
     */
    public volatile ServerConfig snapshot = ServerConfig.INITIAL;
    public volatile boolean closing;
    public volatile boolean detached;

    /**
     * Counts publish calls; it is incremented once per snapshot.
     */
    public long version;
    /**
     * Highest request number accepted by joinRoom or resetRoom. Lower numbers are dropped, while
     * equal ones still pass.
     */
    public long sequence;
    public long latestGeneration;
    public String pendingRoomId;
    public String targetRoomId;
    public Object pendingTarget;
    public boolean loading;
    public int retryCount;
    public ImRoomStatus status = ImRoomStatus.NONE;
    public ImRoomInfo info;
    public ImRoomInfo pendingRoom;

    private ConnectionStatus kind = ConnectionStatus.NONE;
    private ImCredentials credentials;
    private boolean ready;
    private String userId;
    private Integer errorCode;
    private TimeoutContinuation errorKind;
    private boolean recoverable;
    /**
     * Raised by every join attempt, every reset and every lost room. It is published while no room
     * is joined; a joined snapshot carries its attempt's generation instead.
     */
    private long generation;
    /**
     * Bumped by each start. The init and login callbacks compare their captured value with it and
     * drop results from older attempts.
     */
    private long loginAttempt;

    public ImRoomState(RoomHistoryFetcher manager, Function1 logger) {
        this.manager = manager;
        this.logger = logger;
    }

    private void log(String line) {
        logger.invoke(line);
    }

    /** Runs block on the engine thread, unless the engine is closing or detached. */
    public void post(Function0<?> block) {
        // Checked both before queuing and inside the task. The second check drops blocks that were
        // queued before closing or detaching.
        if (closing) return;
        try {
            scheduler.execute(() -> {
                if (closing || detached) return;
                try {
                    block.invoke();
                } catch (Throwable throwable) {
                    ImManager.logError("im engine task failed", throwable);
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            ImManager.logWarn("im engine closed; task dropped");
        }
    }

    public ConnectionState getConnectionState() {
        // Read once into a local, so status and userId come from the same snapshot even if publish
        // swaps it meanwhile.
        ServerConfig s = snapshot;
        return new ConnectionState(s.kind, s.userId);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        // Becoming ready starts a login only when credentials exist and the status is NONE or
        // DISCONNECTED. CONNECTING, CONNECTED and TERMINAL are left alone.
        if (ready && credentials != null && (kind == ConnectionStatus.NONE || kind == ConnectionStatus.DISCONNECTED)) start();
    }

    /** Logs in, unless already connected as the same user: then only the token is updated. */
    public void connect(ImCredentials credentials, long attempt) {
        // userId is set only by onLogin and cleared on logout, so a match means this user's
        // session is live and only the token needs renewing.
        if (kind == ConnectionStatus.CONNECTED && credentials.userId.equals(userId)) updateToken(credentials.token);
        else login(credentials);
    }

    /**
     * The default network came back (run on the engine thread): log in again when the client is
     * disconnected with credentials set, or rejoin the desired room when only the room was lost.
     */
    public void onNetworkAvailable() {
        if (credentials != null && ready && (kind == ConnectionStatus.DISCONNECTED || kind == ConnectionStatus.NONE)) {
            start();
        } else if (kind == ConnectionStatus.CONNECTED && targetRoomId != null && status != ImRoomStatus.JOINED && pendingRoom == null) {
            // A null pendingRoom means no join is in flight, so no duplicate join is started.
            join(targetRoomId);
        }
    }

    /** A new login (another user, or not connected): logs out any session first. */
    public void login(ImCredentials credentials) {
        this.credentials = credentials;
        // Without ready the credentials are only stored; setReady(true) starts the login later.
        if (ready) start();
    }

    private void start() {
        ImCredentials c = credentials;
        // Incremented before any callback can fire, so a late result from an earlier attempt fails
        // the equality check in onInit or onLogin.
        long attempt = ++loginAttempt;
        kind = ConnectionStatus.CONNECTING;
        clearError();
        // Published before init, so listeners see CONNECTING with the previous error already
        // cleared.
        publish();
        log("im init appKeyPresent=" + !c.appKey.isEmpty());
        new ChatRenderTask(c.appKey, (ChatCallback) code -> onInit(attempt, c, code), manager.owner, 0).invoke();
    }

    private void onInit(long attempt, ImCredentials c, int code) {
        if (attempt != loginAttempt) return;
        if (code != 0) {
            // -3 is not recoverable and leaves the status TERMINAL. Any other init failure gives
            // DISCONNECTED and is marked recoverable.
            fail(code == -3 ? TimeoutContinuation.CONFLICT : TimeoutContinuation.INIT, code, code != -3);
            return;
        }
        // The login result is posted back to the engine thread. onInit, by contrast, runs directly
        // inside the init callback.
        new RoomPromoteTask(manager, c.userId, c.token, (ChatCallback) loginCode -> post(() -> {
            onLogin(attempt, c, loginCode);
            return Unit.INSTANCE;
        }), manager.owner).invoke();
    }

    private void onLogin(long attempt, ImCredentials c, int code) {
        if (attempt != loginAttempt) return;
        if (code != 0) {
            fail(TimeoutContinuation.LOGIN, code, true);
            return;
        }
        userId = c.userId;
        kind = ConnectionStatus.CONNECTED;
        attachListeners();
        log("im logged in");
        publish();
        // A room that was requested while logged out is joined here.
        if (targetRoomId != null) join(targetRoomId);
    }

    private void attachListeners() {
        ChatClient client = ChatClient.getInstance();
        // Each listener is created and registered once, then kept on the manager, so repeated
        // logins do not add duplicates.
        if (manager.connectionListener == null) {
            manager.connectionListener = new RoomConnectionListener(this);
            client.addConnectionListener(manager.connectionListener);
        }
        if (manager.chatRoomListener == null) {
            manager.chatRoomListener = new ChatRoomListener(this);
            client.chatroomManager().addChatRoomChangeListener(manager.chatRoomListener);
        }
        // compareAndSet lets only the first caller that finds the flag false register the message
        // listener.
        if (manager.owner.connecting.compareAndSet(false, true)) {
            client.chatManager().addMessageListener(manager.owner.callbackHub);
        }
    }

    public void updateToken(String token) {
        ImCredentials c = credentials;
        // Stored first, so a later start logs in with the new token.
        if (c != null) credentials = new ImCredentials(c.appKey, c.userId, token);
        new ChatRenderTask(token, manager, (ChatCallback) code -> post(() -> {
            if (code == 0) {
                if (errorKind == TimeoutContinuation.TOKEN) clearError();
                kind = ConnectionStatus.CONNECTED;
                publish();
                if (targetRoomId != null && status != ImRoomStatus.JOINED) join(targetRoomId);
            } else if (credentials != null && ready) {
                start();
            } else {
                fail(TimeoutContinuation.TOKEN, code, true);
            }
            return Unit.INSTANCE;
        }), manager.owner).invoke();
    }

    /** The desired room for request number build; older requests than the last one are ignored. */
    public void joinRoom(long build, String roomId) {
        // Equal numbers pass, so the same request can be applied again.
        if (build < sequence) return;
        sequence = build;
        applyRoom(roomId);
    }

    public void resetRoom(long sequence) {
        if (sequence < this.sequence) return;
        this.sequence = sequence;
        targetRoomId = null;
        pendingRoomId = null;
        leaveCurrent();
        status = ImRoomStatus.NONE;
        // Raising generation after the reset makes the published snapshot differ from anything
        // tied to the previous join.
        generation++;
        publish();
    }

    public void applyRoom(String roomId) {
        targetRoomId = roomId;
        ImRoomInfo current = info;
        // Already joined to this room: only the new target is published, and no rejoin happens.
        if (current != null && roomId.equals(current.roomId) && status == ImRoomStatus.JOINED) {
            publish();
            return;
        }
        // Not connected: the target is kept and joined later by onLogin or one of the reconnect
        // paths.
        if (kind == ConnectionStatus.CONNECTED) join(roomId);
        else publish();
    }

    private void join(String roomId) {
        // Leaving first clears info and pendingRoom, so an older attempt still in flight no longer
        // matches pendingRoom.
        leaveCurrent();
        // Example: if generation is 4, this attempt gets 5, and snapshots show 5 while the status
        // is JOINING.
        ImRoomInfo attempt = new ImRoomInfo(roomId, ++generation);
        pendingRoom = attempt;
        status = ImRoomStatus.JOINING;
        loading = true;
        publish();
        // DeferredAction kind 6 joins; its EventTarget gets 0 when joined, else the IM error code (-1 for a throw).
        new DeferredAction(roomId, manager.owner, code -> post(() -> {
            if (code == 0) {
                onJoined(attempt);
            } else if (pendingRoom == attempt) {
                pendingRoom = null;
                remove(attempt, code);
            }
            return Unit.INSTANCE;
        })).invoke();
    }

    private void onJoined(ImRoomInfo attempt) {
        if (pendingRoom != attempt) {
            // A newer join or reset came first: leave the room this late success entered, unless
            // the room is joined again (or being joined) meanwhile.
            ImRoomInfo wanted = pendingRoom != null ? pendingRoom : info;
            // Example: join A, then join B before A succeeds. A's success finds pendingRoom B and
            // leaves A. If the newer target was A again, nothing is left.
            if (wanted == null || !attempt.roomId.equals(wanted.roomId)) new ChatRoomLeaveAction(manager, attempt.roomId, manager.owner).invoke();
            return;
        }
        pendingRoom = null;
        info = attempt;
        status = ImRoomStatus.JOINED;
        loading = false;
        retryCount = 0;
        clearError();
        log("im joined room");
        publish();
    }

    /** A failed join attempt. */
    public void remove(ImRoomInfo attempt, int code) {
        loading = false;
        // retryCount grows by one per failed join and goes back to 0 only after a successful join.
        if (info == attempt) info = null;
        status = ImRoomStatus.FAILED;
        retryCount++;
        errorCode = code;
        errorKind = TimeoutContinuation.JOIN;
        recoverable = true;
        publish();
    }

    private void leaveCurrent() {
        ImRoomInfo current = info;
        info = null;
        pendingRoom = null;
        loading = false;
        // Left here, on the engine thread, so the leave comes before any later join of the room.
        if (current != null) new ChatRoomLeaveAction(manager, current.roomId, manager.owner).invoke();
    }

    public void resetState() {
        leaveCurrent();
    }

    public void clearError() {
        errorCode = null;
        errorKind = null;
        recoverable = false;
    }

    private void fail(TimeoutContinuation kindOfError, int code, boolean canRecover) {
        // canRecover false gives TERMINAL, which neither setReady nor onNetworkAvailable will
        // restart.
        kind = canRecover ? ConnectionStatus.DISCONNECTED : ConnectionStatus.TERMINAL;
        errorKind = kindOfError;
        errorCode = code;
        recoverable = canRecover;
        publish();
    }

    public static void apply(ImRoomState state, ImRoomEvent event) {
        switch (event.kind) {
            case CONNECTED:
                // A non-null userId means a login completed. A CONNECTED event while CONNECTING or
                // TERMINAL changes nothing.
                if (state.kind == ConnectionStatus.DISCONNECTED && state.userId != null) {
                    state.kind = ConnectionStatus.CONNECTED;
                    state.clearError();
                    state.publish();
                    if (state.targetRoomId != null && state.status != ImRoomStatus.JOINED) state.join(state.targetRoomId);
                }
                return;
            case DISCONNECTED:
                // Only a connected client fails here, so repeated disconnect events keep the first
                // error.
                if (state.kind == ConnectionStatus.CONNECTED) {
                    state.fail(TimeoutContinuation.CONNECTION, event.code, true);
                }
                return;
            case LOGGED_OUT:
                // info is dropped without a ChatRoomLeaveAction, unlike in leaveCurrent.
                state.userId = null;
                state.info = null;
                state.status = ImRoomStatus.NONE;
                state.fail(TimeoutContinuation.LOGIN, event.code, false);
                return;
            case TOKEN_WILL_EXPIRE:
            case TOKEN_EXPIRED:
                boolean expired = event.kind == ImRoomEvent.Kind.TOKEN_EXPIRED;
                if (expired) state.fail(TimeoutContinuation.TOKEN, 108, true); // the SDK's TOKEN_EXPIRED code
                // onRecording gets false for an expiry that is coming and true for one that has
                // happened.
                if (state.onRecording != null) state.onRecording.invoke(expired);
                return;
            case ROOM_GONE:
                ImRoomInfo current = state.info;
                // Events for any other room are ignored, including a room that is only being
                // joined.
                if (current != null && current.roomId.equals(event.roomId)) {
                    state.info = null;
                    state.status = ImRoomStatus.NONE;
                    state.generation++;
                    state.publish();
                }
                return;
        }
    }

    private void publish() {
        // Room id and generation come from the joined attempt only while JOINED. Otherwise the
        // room id is null and the engine's current generation is published.
        ImRoomInfo joined = status == ImRoomStatus.JOINED ? info : null;
        ServerConfig next = new ServerConfig(kind, status, errorKind, userId, targetRoomId,
                joined == null ? null : joined.roomId, errorCode, recoverable, joined == null ? generation : joined.generation);
        snapshot = next;
        version++;
        // Both callbacks get the same snapshot object, onStateChange first.
        if (onStateChange != null) onStateChange.invoke(next);
        if (onRoomSnapshot != null) onRoomSnapshot.invoke(next);
    }
}

/*
 * A two-argument function object whose behaviour is chosen by kind. Kind 0 answers an image-pick
 * result through a BridgeCallback. Kind 1 emits a chat event tagged with its stream id. Kind 2
 * binds a FeedRoom to a live container fragment and its video controller. Any other kind posts a
 * UiAction to an activity's UI thread. The types of target and owner depend on kind, so a
 * constructor caller that pairs them wrongly makes the casts in invoke throw ClassCastException.
 */
package app.bridge;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.feed.FeedRoom;
import app.room.RoomBindTask;
import app.room.RoomVideoController;
import live.room.LiveEnterSession;
import app.ui.UiAction;
import com.zb.live.sdk.LiveContainerFragment;
import widget.BridgeCallback;

import java.util.Objects;

import kotlin.collections.MapsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;

public final class BridgeAction extends Lambda implements Function2 {
    /**
     * Selects the branch in invoke: 0, 1 and 2 are explicit, and every other value falls to the
     * default branch.
     */
    public final int kind;
    public final Object target;
    public final Object owner;

    public BridgeAction(int kind, Object target, Object owner) {
        super(2);
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    /**
     * Constructor for the chat-event case: it fixes kind to 1 and stores the stream id as target
     * and the dispatcher as owner, although case 1 never reads owner.
     */
    public BridgeAction(BridgeHost dispatcher, String streamId) {
        super(2);
        this.kind = 1;
        this.owner = dispatcher;
        this.target = streamId;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        try {
            String url = "";
            Unit unit = Unit.INSTANCE;
            switch (kind) {
                case 0:
                    {
                        String path = (String) first;
                        String error = (String) second;
                        BridgeCallback callback = (BridgeCallback) target;
                        // Errors win over a path: "permission_denied" maps to code 40001, and any
                        // other non-blank error maps to 500 with the error text as the message.
                        if (Objects.equals(error, "permission_denied")) {
                            callback.respond(40001, "permission denied", null);
                        } else if (error != null && !StringsKt.isBlank(error)) {
                            callback.respond(500, error, null);
                        } else if (path != null && !StringsKt.isBlank(path)) {
                            // A non-blank path with no error goes to ChatImagePreviewTask on the
                            // IO dispatcher in SdkRuntime.scope; that task answers the callback
                            // later, so this branch does not respond itself.
                            BuildersKt.launch(SdkRuntime.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ChatImagePreviewTask(path, callback, null));
                        } else {
                            // With neither an error nor a path, success is reported with empty
                            // path, url and preview, the same keys ChatImagePreviewTask sends.
                            callback.respond(0, "success", new JSONObject().put("path", "").put("url", "").put("preview", ""));
                        }
                        return unit;
                    }
                case 1:
                    {
                        Pair[] pairs = new Pair[3];
                        String event = (String) first;
                        String data = (String) second;
                        String streamId = (String) target;
                        pairs[0] = new Pair("streamId", streamId);
                        pairs[1] = new Pair("type", event);
                        pairs[2] = new Pair("json", data);
                        // Example: first "msg", second "{}" and target "s1" emit chat_event with
                        // {streamId=s1, type=msg, json={}}.
                        SdkRuntime.emitEvent("chat_event", MapsKt.mapOf(pairs));
                        return unit;
                    }
                case 2:
                    {
                        FeedRoom room = (FeedRoom) first;
                        LiveEnterSession session = (LiveEnterSession) second;
                        LiveContainerFragment fragment = (LiveContainerFragment) target;
                        // The video layer and controller are prepared and the RoomBindTask queued
                        // before the page is opened or refreshed.
                        fragment.ensureRoomVideoLayer();
                        RoomVideoController controller = (RoomVideoController) owner;
                        controller.prepare();
                        controller.enqueue(new RoomBindTask(controller, room, 1));
                        WebView view = fragment.webView;
                        String currentUrl = view.getUrl();
                        // A null current URL leaves url as the empty string, which reaches the
                        // last branch and opens the room page.
                        if (currentUrl != null) {
                            url = currentUrl;
                        }
                        // an already loaded room page only needs the payload injected again
                        if (url.endsWith("index.html")) {
                            fragment.openRoomPage(room, session);
                        } else if (url.endsWith("room.html")) {
                            fragment.reinjectRoomPayload(room, session);
                        } else {
                            // Example: ".../index.html" and "" both open the page; only a URL
                            // ending in "room.html" takes the reinject path.
                            fragment.openRoomPage(room, session);
                        }
                        return unit;
                    }
                default:
                    {
                        String page = (String) first;
                        Function1 ready = (Function1) second;
                        // Target must be a FragmentActivity and owner the fragment; the UiAction
                        // gets the fragment, the ready function, the page and the constant 14, and
                        // runs on the UI thread.
                        Activity activity = (FragmentActivity) target;
                        LiveContainerFragment fragment = (LiveContainerFragment) owner;
                        activity.runOnUiThread(new UiAction(fragment, ready, page, 14));
                        return unit;
                    }
            }
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns normally; the throw only satisfies the compiler.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original throwable
        // propagates unchanged.
        throw (T) thrown;
    }
}

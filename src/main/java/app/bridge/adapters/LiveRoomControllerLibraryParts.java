/*
 * Wraps one target object and answers many unrelated callback and accessor interfaces; most
 * methods cast that target to the type they expect. The kind, set by the constructor, chooses a
 * branch only in onFailure and onSuccess and in the int constructor. Each constructor fixes the
 * pair together, so a caller must only invoke the methods that match the target it built with; any
 * other call fails with ClassCastException. Beyond forwarding, the code has its own logic: it
 * merges positions across an array of loaders, scans a JPEG buffer for its end, maps a rectangle
 * through a 4x4 transform into pixels, and decides when text input restarts.
 */
package app.bridge.adapters;

import loading.ImageLoader;
import loading.InputTarget;
import textinput.EditingState;
import textinput.StoreBackend;
import app.domains.ClientDomainsResponse;
import app.domains.PoolEndpointState;
import app.bridge.ChatClientAction;
import layout.ScrollLayout;
import app.codec.ServerConfigParser;
import app.codec.EndpointsParser;
import app.codec.CoroutineResultUtil;
import live.room.RoomCoordinator;
import live.room.RoomMode;
import preconditions.Preconditions;
import app.feed.EventReporter;
import app.feed.FeedListener;
import app.feed.FeedRoom;
import app.feed.RoomFeedController;
import capture.VideoRecorder;
import capture.ConnectivityHolder;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk;
import binder.ParcelHelper;
import binder.ServiceProxy;
import chain.FutureChain;
import chain.ResultListener;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;
import com.google.android.gms.internal.mlkit_vision_barcode.zzi;
import com.google.android.gms.internal.mlkit_vision_barcode.zzj;
import com.google.android.gms.internal.mlkit_vision_barcode.zzk;
import com.google.android.gms.internal.mlkit_vision_barcode.zzl;
import com.google.android.gms.internal.mlkit_vision_barcode.zzm;
import com.google.android.gms.internal.mlkit_vision_barcode.zzn;
import com.google.android.gms.internal.mlkit_vision_barcode.zzo;
import com.google.android.gms.internal.mlkit_vision_barcode.zzp;
import com.google.android.gms.internal.mlkit_vision_barcode.zzq;
import com.google.android.gms.internal.mlkit_vision_barcode.zzr;
import com.google.android.gms.internal.mlkit_vision_barcode.zzs;
import com.google.android.gms.internal.mlkit_vision_barcode.zzt;
import com.google.android.gms.internal.mlkit_vision_barcode.zzu;
import com.zb.live.sdk.feed.LiveFeedPager;
import app.dispatch3.DispatchLambda;
import geometry.Matrix2;
import app.live.capture.LiveContainerEventHandler;
import logging.BridgeLogger;
import media.SequenceableLoader;
import nullchecks.Checks;
import io.agora.ValueCallBack;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import scandata.ScanResult;
import live.media.VideoFrame;
import services.ServiceHandle;
import strings.StringUtils;
import tasks.ErrorListener;
import watchers.TextWatcherHelper;
import org.json.JSONObject;

/**
 * Out of the build (see the README). The members of bundled-library classes that R8 merged into
 * LiveRoomController, moved here unchanged: ML Kit barcode value getters (zz* fields), the
 * RecyclerView bounds callback and span lookup, ExoPlayer's CompositeSequenceableLoader and
 * FilteringManifestParser, CameraX (JPEG quirk, FutureChain, Recorder and encoder callbacks), the
 * Flutter text-input handler and connectivity_plus "check", emoji2's EditText helper, and GMS
 * module-install and task callbacks. No project code builds these kinds; LiveRoomController keeps
 * the project's kinds (5 domain-pool store, 6 no-redirect client, 10 chat-room join callback,
 * 11 login executor, and the feed pager listener).
 */
final class LiveRoomControllerLibraryParts implements futures.FutureCallback, TimeoutContinuation, ValueCallBack, ScrollLayout, VideoFrame, ResultListener, ErrorListener, ImageLoader, channels.MethodCallHandler, SequenceableLoader {
    /**
     * Chooses the branch in onFailure and onSuccess; the typed constructors fix it at 4, 7, 9 or
     * 24, and the other two take it from the caller.
     */
    public final int kind;
    /**
     * Untyped and mutable: each method casts it to its own expected type, so a mismatched kind and
     * target pair only fails when that method runs.
     */
    public Object target;

    /**
     * Takes any pair as given; nothing checks that the target suits the kind.
     */
    LiveRoomControllerLibraryParts(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Null when the referenced value is absent; otherwise its four values are copied, in order,
     * into a new AuthCredentials.
     */
    @Override
    public final auth.models.AuthCredentials getState() {
        zzn authData = ((zzu) this.target).f;
        if (authData != null) {
            return new auth.models.AuthCredentials(authData.a, authData.b, authData.c, authData.d);
        }
        return null;
    }

    /**
     * Same pattern as getState with two values, into a Size2D.
     */
    @Override
    public final auth.models.Size2D getInfo() {
        zzo sizeData = ((zzu) this.target).x;
        if (sizeData != null) {
            return new auth.models.Size2D(sizeData.a, sizeData.b);
        }
        return null;
    }

    /**
     * The target must be a layout.PagerView; the index is passed straight to findChildAt.
     */
    @Override
    public final View getChildAt(int i) {
        return ((layout.PagerView) this.target).findChildAt(i);
    }

    @Override
    public final long getMinPosition() {
        SequenceableLoader[] sequenceableLoaderArr = (SequenceableLoader[]) this.target;
        int length = sequenceableLoaderArr.length;
        // Starts at Long.MAX_VALUE so any real position replaces it; loaders that report
        // Long.MIN_VALUE are skipped.
        long j = Long.MAX_VALUE;
        int i = 0;
        while (i < length) {
            long minPosition = sequenceableLoaderArr[i].getMinPosition();
            if (minPosition != Long.MIN_VALUE) {
                j = Math.min(j, minPosition);
            }
            i++;
        }
        // If every loader reported Long.MIN_VALUE, or the array is empty, the minimum never moved
        // and Long.MIN_VALUE is returned. For positions {500, MIN_VALUE, 300} the result is 300.
        return j == Long.MAX_VALUE ? Long.MIN_VALUE : j;
    }

    @Override
    public final int getRightEdge(View view) {
        // Outer right edge: the view's right plus the params' insets.right plus rightMargin; both
        // casts read the same params object. Right 200, inset 8 and margin 12 give 220.
        ViewGroup.MarginLayoutParams layoutParams = (layout.PagerLayoutParams) view.getLayoutParams();
        return view.getRight() + ((layout.PagerLayoutParams) view.getLayoutParams()).insets.right + layoutParams.rightMargin;
    }

    /**
     * Three values are copied and the fourth constructor argument is always 0.
     */
    @Override
    public final auth.models.LiveLoginAssertion getMeta() {
        zzt loginData = ((zzu) this.target).v;
        if (loginData != null) {
            return new auth.models.LiveLoginAssertion(loginData.a, loginData.b, loginData.c, 0);
        }
        return null;
    }

    @Override
    public final void seekTo(long j) {
        // Every loader gets the same position, in array order.
        for (SequenceableLoader sequenceableLoader : (SequenceableLoader[]) this.target) {
            sequenceableLoader.seekTo(j);
        }
    }

    public LiveRoomControllerLibraryParts(UUID uuid, int i, byte[] bArr) {
        // Fixes kind at 9 and keeps only the UUID as the target; the int and byte array are not
        // stored.
        this.kind = 9;
        this.target = uuid;
    }

    public LiveRoomControllerLibraryParts(int i) {
        this.kind = i;
        // 12 gets a fresh SparseIntArray target, 14 leaves the target null, 22 a new
        // SessionHolder, and any other value whatever the registry returns for
        // LargeJpegImageQuirk, which findJpegEndOffset reads.
        switch (i) {
            case 12:
                this.target = new SparseIntArray();
                new SparseIntArray();
                return;
            case 14:
                return;
            case 22:
                this.target = new tasks.SessionHolder();
                return;
            default:
                this.target = (LargeJpegImageQuirk) quirks.Registry.instance.get(LargeJpegImageQuirk.class);
                return;
        }
    }

    public LiveRoomControllerLibraryParts(ImageLoader imageLoader) {
        // Kind 24 wraps the given loader; loadUri delegates to it.
        this.kind = 24;
        List list = Collections.EMPTY_LIST;
        this.target = imageLoader;
    }

    // Counts the rows needed for count items laid out width per row.
    public static int countWrapped(int count, int width) {
        // column counts the items in the current row; reaching width closes the row and resets it.
        // With count 7 and width 3, rows close after items 3 and 6, column ends at 1, and the
        // result is 2 + 1 = 3; a count of 0 gives 0.
        int column = 0;
        int rows = 0;
        for (int index = 0; index < count; index++) {
            column++;
            if (column == width) {
                rows++;
                column = 0;
            } else if (column > width) {
                rows++;
                column = 1;
            }
        }
        return column > 0 ? rows + 1 : rows;
    }

    // Returns the offset just past the end-of-image marker when the quirk applies, else the full length.
    public final int findJpegEndOffset(byte[] bArr) {
        boolean applies;
        // No registered quirk means nothing is trimmed: the whole buffer length is returned.
        if ((LargeJpegImageQuirk) this.target == null) {
            return bArr.length;
        }
        // On Samsung devices the model is upper-cased in the US locale and looked up in the
        // quirk's model set; for every other device the quirk's static e() result decides.
        if (!("Samsung".equalsIgnoreCase(Build.BRAND) && LargeJpegImageQuirk.a.contains(Build.MODEL.toUpperCase(Locale.US)))) {
            applies = LargeJpegImageQuirk.e();
        } else {
            applies = true;
        }
        // Even when the quirk does not apply, a buffer larger than 10,000,000 bytes is still
        // scanned.
        if (applies || bArr.length > 10000000) {
            // Scanning starts past the two-byte start-of-image marker at the front of the buffer.
            int offset = 2;
            int end;
            while (true) {
                scan:
                {
                    // A segment header needs four bytes: the 0xFF prefix, the marker code and a
                    // two-byte length. With fewer than four left, the loop falls through to end =
                    // -1, and the full length is returned.
                    if (offset + 4 <= bArr.length) {
                        byte marker = bArr[offset];
                        // A byte other than 0xFF where a marker should be also ends the scan with
                        // the full length.
                        if (marker == -1) {
                            int position = offset + 2;
                            // The big-endian length counts its own two bytes, so the next marker
                            // sits at offset + 2 + length. Length bytes 0x00 0x10 give 16, and the
                            // scan moves 18 bytes on.
                            int segmentLength = ((bArr[position] & 255) << 8) | (bArr[offset + 3] & 255);
                            // Start-of-scan: look for the end-of-image marker
                            if (marker == -1 && bArr[offset + 1] == -38) {
                                // Walks byte by byte from the length field until it finds 0xFF
                                // 0xD9, and returns the offset just past it. A 1,000-byte buffer
                                // whose end marker starts at 900 returns 902, which drops the
                                // trailing bytes; running off the end returns the full length.
                                while (true) {
                                    end = position + 2;
                                    if (end > bArr.length) {
                                        break scan;
                                    }
                                    if (bArr[position] == -1 && bArr[position + 1] == -39) {
                                        break;
                                    }
                                    position++;
                                }
                                break;
                            }
                            // Any other segment is skipped whole; markers are only read at segment
                            // boundaries.
                            offset += segmentLength + 2;
                            continue;
                        }
                    }
                }
                end = -1;
                break;
            }
            return end != -1 ? end : bArr.length;
        }
        return bArr.length;
    }

    public LiveRoomControllerLibraryParts(services.ServiceApiClient serviceApiClient, ApiFeatureRequest apiFeatureRequest) {
        // Kind 7 keeps the feature request as target for accept; the client argument is not
        // stored.
        this.kind = 7;
        this.target = apiFeatureRequest;
    }

    public LiveRoomControllerLibraryParts(EditText editText) {
        // Kind 4 wraps the EditText in a TextWatcherHelper.
        this.kind = 4;
        this.target = new TextWatcherHelper(editText);
    }

    public final void attachInput(int clientId, textinput.InputConfig inputConfig) {
        io.flutter.plugin.editing.j_2 inputDelegate = (io.flutter.plugin.editing.j_2) this.target;
        inputDelegate.d();
        inputDelegate.f = inputConfig;
        inputDelegate.e = new InputTarget(clientId, io.flutter.plugin.editing.i_2.FRAMEWORK_CLIENT);
        inputDelegate.h.e(inputDelegate);
        StoreBackend storeBackend = inputConfig.storeBackend;
        // A config without a store backend gives the new object a null editing state.
        inputDelegate.h = new io.flutter.plugin.editing.f_2(storeBackend != null ? (EditingState) storeBackend.editingState : null, inputDelegate.a);
        inputDelegate.e(inputConfig);
        // With this flag set on entry, the next updateEditingState skips its comparison and always
        // calls restartInput.
        inputDelegate.i = true;
        if ((io.flutter.plugin.editing.i_2) inputDelegate.e.type == io.flutter.plugin.editing.i_2.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
            inputDelegate.o = false;
        }
        inputDelegate.l = null;
        inputDelegate.h.a(inputDelegate);
    }

    public final void updateEditableBounds(double width, double height, double[] transform) {
        io.flutter.plugin.editing.j_2 inputDelegate = (io.flutter.plugin.editing.j_2) this.target;
        boolean isSimple = true;
        // Entries 3, 7 and 15 other than 0, 0 and 1 clear isSimple, which is handed to Matrix2.
        if (transform[3] != 0.0d || transform[7] != 0.0d || transform[15] != 1.0d) {
            isSimple = false;
        }
        // Holds minX, maxX, minY, maxY of the transformed rectangle
        double[] bounds = new double[4];
        // Both min and max start at the transformed origin, entry 12 or 13 divided by entry 15;
        // the other three corners of the width by height rectangle then go through include.
        bounds[0] = bounds[1] = transform[12] / transform[15];
        bounds[2] = bounds[3] = transform[13] / transform[15];
        Matrix2 matrix2 = new Matrix2(isSimple, transform, bounds);
        matrix2.include(width, 0.0d);
        matrix2.include(width, height);
        matrix2.include(0.0d, height);
        float density = inputDelegate.a.getContext().getResources().getDisplayMetrics().density;
        double scale = density;
        // Logical bounds are scaled by display density; the left and top edges are truncated and
        // the right and bottom edges rounded up, so the rectangle covers partial pixels. Bounds
        // 10.4 to 20.2 at density 2.5 give 26 and 51.
        inputDelegate.l = new Rect((int) (bounds[0] * scale), (int) (bounds[2] * scale), (int) Math.ceil(bounds[1] * scale), (int) Math.ceil(bounds[3] * scale));
    }

    public final void updateEditingState(EditingState editingState) {
        io.flutter.plugin.editing.j_2 inputDelegate = (io.flutter.plugin.editing.j_2) this.target;
        View view = inputDelegate.a;
        // Unless a restart is already pending, the composing regions are compared. A restart is
        // needed only when the previous state had a non-empty region (start at least 0, end after
        // start) and the new region differs in length or in any character.
        if (!inputDelegate.i) {
            EditingState previousState = inputDelegate.n;
            if (previousState != null) {
                int start = previousState.composingStart;
                if (start >= 0) {
                    int end = previousState.composingEnd;
                    if (end > start) {
                        int length = end - start;
                        int newEnd = editingState.composingEnd;
                        int newStart = editingState.composingStart;
                        boolean changed = true;
                        // If the previous state was composing "ab" at 3 to 5 and the new one is
                        // "ab" at 7 to 9, no restart happens. A new region "ac", or one of another
                        // length, sets the flag.
                        if (length == newEnd - newStart) {
                            int index = 0;
                            while (true) {
                                if (index >= length) {
                                    changed = false;
                                    break;
                                }
                                if (previousState.text.charAt(start + index) != editingState.text.charAt(newStart + index)) {
                                    break;
                                }
                                index++;
                            }
                        }
                        inputDelegate.i = changed;
                    }
                }
            }
        }
        // The new state is stored before forwarding, so the next call compares against it.
        inputDelegate.n = editingState;
        inputDelegate.h.f(editingState);
        // The restart clears the flag, so each change causes at most one restart.
        if (inputDelegate.i) {
            inputDelegate.b.restartInput(view);
            inputDelegate.i = false;
        }
    }

    public final void setInputFocus(int clientId, boolean usesVirtualDisplay) {
        io.flutter.plugin.editing.j_2 inputDelegate = (io.flutter.plugin.editing.j_2) this.target;
        View view = inputDelegate.a;
        // A virtual display takes focus, switches the target type and restarts input at once,
        // which clears any pending restart. Otherwise only the target type changes, to the
        // physical-display type, and j is cleared without a restart.
        if (usesVirtualDisplay) {
            view.requestFocus();
            inputDelegate.e = new InputTarget(clientId, io.flutter.plugin.editing.i_2.VIRTUAL_DISPLAY_PLATFORM_VIEW);
            inputDelegate.b.restartInput(view);
            inputDelegate.i = false;
            return;
        }
        inputDelegate.e = new InputTarget(clientId, io.flutter.plugin.editing.i_2.PHYSICAL_DISPLAY_PLATFORM_VIEW);
        inputDelegate.j = null;
    }

    @Override
    public final auth.models.ModuleVersion getSource() {
        // The two values go to ModuleVersion in reverse field order, b then a, as in
        // getContactResult's phones.
        zzq moduleVersionData = ((zzu) this.target).g;
        if (moduleVersionData != null) {
            return new auth.models.ModuleVersion(moduleVersionData.b, moduleVersionData.a);
        }
        return null;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        com.google.android.gms.common.internal.a_2 client = (services.ServiceClient) obj;
        tasks.MediaSession mediaSession = (tasks.MediaSession) obj2;
        services.ServiceCallback serviceCallback = new services.ServiceCallback(mediaSession, 1);
        ServiceProxy serviceHandle = (ServiceHandle) client.q();
        ApiFeatureRequest apiFeatureRequest = (ApiFeatureRequest) this.target;
        // The writes form the wire layout the service reads: interface token, the callback binder
        // wrapping the MediaSession, the feature request, then a null binder. The call is sent as
        // transaction 2, so the order must not change.
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(serviceHandle.descriptor);
        int version = ParcelHelper.version;
        parcel.writeStrongBinder(serviceCallback);
        ParcelHelper.writeParcelable(parcel, apiFeatureRequest);
        parcel.writeStrongBinder(null);
        serviceHandle.transact(parcel, 2);
    }

    @Override
    public final int getFormat() {
        return ((zzu) this.target).a;
    }

    @Override
    public final int getLeftEdge(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (layout.PagerLayoutParams) view.getLayoutParams();
        // Mirror of getRightEdge: the view's left minus insets.left minus leftMargin.
        return view.getLeft() - ((layout.PagerLayoutParams) view.getLayoutParams()).insets.left - layoutParams.leftMargin;
    }

    @Override
    public final long getMinBufferedPosition() {
        // Same rule as getMinPosition, over buffered positions; continueLoading relies on its
        // Long.MIN_VALUE result to stop.
        SequenceableLoader[] sequenceableLoaderArr = (SequenceableLoader[]) this.target;
        int length = sequenceableLoaderArr.length;
        long j = Long.MAX_VALUE;
        int i = 0;
        while (i < length) {
            long minBufferedPosition = sequenceableLoaderArr[i].getMinBufferedPosition();
            if (minBufferedPosition != Long.MIN_VALUE) {
                j = Math.min(j, minBufferedPosition);
            }
            i++;
        }
        return j == Long.MAX_VALUE ? Long.MIN_VALUE : j;
    }

    @Override
    public final Object setFutureResult(futures.FutureResult futureResult) {
        FutureChain futureChain = (FutureChain) this.target;
        // A second call throws here, before the first result is overwritten.
        Preconditions.checkState("The result can only set once!", futureChain.result == null);
        futureChain.result = futureResult;
        // The returned value is only a tag, "FutureChain[" plus the chain's string form plus "]".
        String description = String.valueOf(futureChain);
        StringBuilder sb = new StringBuilder("FutureChain[");
        sb.append(description);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final boolean isLoading() {
        // True as soon as any loader is loading; an empty array gives false.
        for (SequenceableLoader sequenceableLoader : (SequenceableLoader[]) this.target) {
            if (sequenceableLoader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onMethodCall(channels.MethodCall methodCall, channels.MethodCallback methodCallback) {
        // Only "check" is served; any other method answers notImplemented.
        if (!"check".equals(methodCall.method)) {
            ((textinput.MethodResultSink) methodCallback).notImplemented();
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) ((ConnectivityHolder) this.target).value;
        // Answers with the capability list of the currently active network.
        ArrayList capabilities = ConnectivityHolder.toCapabilityList(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()));
        ((textinput.MethodResultSink) methodCallback).success(capabilities);
    }

    @Override
    public final void onFailure(Throwable th) {
        // Kind 18 needs an active recording, so checkState throws without one. It then moves the
        // recorder to state 8 when no recording is pending, otherwise to 6. Every other kind
        // reports through the target's ErrorReporter.
        switch (this.kind) {
            case 18:
                VideoRecorder recorder = (VideoRecorder) this.target;
                Preconditions.checkState("In-progress recording shouldn't be null", recorder.activeRecording != null);
                recorder.activeRecording.getClass();
                logs.Logger.debug("Recorder", "Encodings end with error: " + th);
                int state = recorder.pendingRecording == null ? 8 : 6;
                recorder.setState(state);
                break;
            default:
                encoder.ErrorReporter errorReporter = (encoder.ErrorReporter) ((ConnectivityHolder) this.target).value;
                // Codec failures are reported with code 1 and the codec exception; any other
                // throwable with code 0.
                if (th instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) th;
                    errorReporter.report(1, codecException.getMessage(), codecException);
                    break;
                } else {
                    errorReporter.report(0, th.getMessage(), th);
                    break;
                }
        }
    }

    @Override
    public final auth.models.VideoInfo getConfig() {
        // Null when absent; otherwise fourteen values are copied into a VideoInfo in field order.
        zzm videoData = ((zzu) this.target).A;
        if (videoData == null) {
            return null;
        }
        return new auth.models.VideoInfo(videoData.a, videoData.b, videoData.c, videoData.d, videoData.e, videoData.f, videoData.g, videoData.r, videoData.v, videoData.w, videoData.x, videoData.y, videoData.z, videoData.A);
    }

    @Override
    public final links.Location getPreviewUrl() {
        zzr previewData = ((zzu) this.target).r;
        if (previewData != null) {
            // getPreviewUrl and getUrl build the same Location type and differ only in the third
            // argument, 1 here and 2 in getUrl.
            return new links.Location(previewData.a, previewData.b, 1);
        }
        return null;
    }

    @Override
    public final int getScrollOffset() {
        // The scroll offset is the pager's start padding; getRemainingSpace is its width minus end
        // padding.
        return ((layout.PagerView) this.target).getStartPadding();
    }

    @Override
    public final Rect getCropRect() {
        zzu barcodeData = (zzu) this.target;
        // Without points there is no rectangle. With points, it is the bounding box: (1,5) and
        // (4,2) give Rect(1, 2, 4, 5). An empty array leaves the start values, an inverted
        // Rect(MAX_VALUE, MAX_VALUE, MIN_VALUE, MIN_VALUE).
        if (barcodeData.e == null) {
            return null;
        }
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int index = 0;
        while (true) {
            Point[] pointArr = barcodeData.e;
            if (index >= pointArr.length) {
                return new Rect(minX, minY, maxX, maxY);
            }
            Point point = pointArr[index];
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
            index++;
        }
    }

    @Override
    public final int getRemainingSpace() {
        layout.PagerView pagerView = (layout.PagerView) this.target;
        return pagerView.width - pagerView.getEndPadding();
    }

    @Override
    public final String getLabel() {
        return ((zzu) this.target).b;
    }

    @Override
    public final Object loadUri(Uri uri, loading.LoadOptions loadOptions) throws IOException {
        manifests.Resource source = (manifests.Resource) ((ImageLoader) this.target).loadUri(uri, loadOptions);
        List keys = Collections.emptyList();
        // The key list is empty, so the loaded resource is returned as is; copy() would only run
        // for a non-empty list.
        return (keys == null || keys.isEmpty()) ? source : (manifests.Resource) source.copy();
    }

    @Override
    public final links.Location getUrl() {
        zzs urlData = ((zzu) this.target).w;
        if (urlData != null) {
            return new links.Location(urlData.a, urlData.b, 2);
        }
        return null;
    }

    @Override
    public final ScanResult getEventResult() {
        zzk eventData = ((zzu) this.target).y;
        values.TextValue none = null;
        if (eventData == null) {
            return null;
        }
        zzj start;
        zzj end;
        // The two optional parts each become a TextValue of their r field, or null when missing.
        return new ScanResult(eventData.a, eventData.b, eventData.c, eventData.d, eventData.e,
                (start = eventData.f) == null ? null : new values.TextValue(start.r),
                (end = eventData.g) != null ? new values.TextValue(end.r) : none);
    }

    @Override
    public final int getKind() {
        return ((zzu) this.target).d;
    }

    // Keeps loading every loader that is at or behind the position until none makes progress.
    @Override
    public final boolean continueLoading(long position) {
        boolean madeProgress = false;
        boolean progressThisPass;
        do {
            // Each pass targets the smallest buffered position; when every loader reports
            // Long.MIN_VALUE, the progress seen so far is returned at once.
            long nextPosition = getMinBufferedPosition();
            if (nextPosition == Long.MIN_VALUE) {
                return madeProgress;
            }
            SequenceableLoader[] sequenceableLoaderArr = (SequenceableLoader[]) this.target;
            progressThisPass = false;
            for (SequenceableLoader sequenceableLoader : sequenceableLoaderArr) {
                long loaderPosition = sequenceableLoader.getMinBufferedPosition();
                // A loader runs if it sits at that minimum or is buffered only up to the requested
                // position. With loaders at 100 and 400 and position 250, only the first runs;
                // passes repeat while any loader made progress.
                if (loaderPosition == nextPosition || (loaderPosition != Long.MIN_VALUE && loaderPosition <= position)) {
                    progressThisPass |= sequenceableLoader.continueLoading(position);
                }
            }
            madeProgress |= progressThisPass;
        } while (progressThisPass);
        return madeProgress;
    }

    @Override
    public final ScanResult getContactResult() {
        zzl contactData = ((zzu) this.target).z;
        if (contactData == null) {
            return null;
        }
        zzp nameData = contactData.a;
        ScanResult name;
        // A missing name gives a null name; the phone, email and address arrays each skip null
        // entries, and a null array gives an empty list.
        if (nameData == null) {
            name = null;
        } else {
            name = new ScanResult(nameData.a, nameData.b, nameData.c, nameData.d, nameData.e, nameData.f, nameData.g);
        }
        zzq[] phoneData = contactData.d;
        ArrayList phones = new ArrayList<>();
        if (phoneData != null) {
            for (int index = 0; index < phoneData.length; index++) {
                zzq phone = phoneData[index];
                if (phone != null) {
                    phones.add(new auth.models.ModuleVersion(phone.b, phone.a));
                }
            }
        }
        zzn[] emailData = contactData.e;
        ArrayList emails = new ArrayList<>();
        if (emailData != null) {
            for (int index = 0; index < emailData.length; index++) {
                zzn email = emailData[index];
                if (email != null) {
                    emails.add(new auth.models.AuthCredentials(email.a, email.b, email.c, email.d));
                }
            }
        }
        String[] urlData = contactData.f;
        // A present URL array is wrapped as a fixed-size list view rather than copied.
        List urls = urlData != null ? Arrays.asList(urlData) : new ArrayList<>();
        zzi[] addressData = contactData.g;
        ArrayList addresses = new ArrayList<>();
        if (addressData != null) {
            for (int index = 0; index < addressData.length; index++) {
                zzi address = addressData[index];
                if (address != null) {
                    addresses.add(new auth.models.TypedLines(address.a, address.b));
                }
            }
        }
        return new ScanResult(name, contactData.b, contactData.c, phones, emails, urls, addresses);
    }

    @Override
    public final String getText() {
        return ((zzu) this.target).c;
    }

    @Override
    public final byte[] getBytes() {
        return ((zzu) this.target).B;
    }

    @Override
    public final Point[] getPoints() {
        return ((zzu) this.target).e;
    }

    @Override
    public final void onSuccess(Object obj) {
        // Kind 18 returns the recorder to its stopped state, kind 21 finishes the target's
        // session, and every other kind does nothing.
        switch (this.kind) {
            case 18:
                logs.Logger.debug("Recorder", "Encodings end successfully.");
                VideoRecorder recorder = (VideoRecorder) this.target;
                recorder.setState(recorder.stoppedState);
                break;
            case 21:
                ((tasks.MediaSession) ((ConnectivityHolder) this.target).value).session.finish();
                break;
        }
    }
}

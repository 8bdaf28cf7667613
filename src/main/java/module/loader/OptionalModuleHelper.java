/*
 * Implements many small service interfaces in one stateless object. It provides microsecond clocks
 * from nanosecond sources and wall-clock milliseconds. It binds a ByteBuffer as the source for
 * MediaExtractor or MediaMetadataRetriever. It builds metadata holders, image loaders and codec
 * adapters, and checks module availability, preferring a local version. It also starts a cleaner
 * with a daemon thread, handles a method call that loads a native library, and offers static
 * helpers for JSON integers, paths and Base64 list encoding.
 */
package module.loader;

import metadata.MetadataHolder;

import imaging.ImageLoader;

import mediautil.Device;
import mediautil.MediaLog;
import mediautil.MimeUtil;

import bytesource.ByteBufferDataSource;
import bytesource.ImSessionMap;

import paths.Path;
import paths.PathBytes;
import paths.TextBuffer;

import pathsinternal.PathOps;

import asynccodec.AsyncAdapterFactory;

import adapters.DefaultFactory;

import actions.IndexedAction;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.MethodCallback;

import checks.NullChecks;

import codec.AdapterConfig;
import codec.AdapterFactory;
import codec.CodecAdapter;

import components.ComponentCreator;
import components.Container;

import conversion.TimeConverter;

import dynamite.VersionPolicy;
import dynamite.VersionSource;

import elapsed.ElapsedClock;

import extraction.ExtractorBinder;

import failures.FailureListener;

import holders.HolderFactory;

import images.KeyedImageLoader;
import images.LoaderFactory;
import images.LoaderKey;
import images.LoaderRegistry;

import loops.IndexedTask;

import mlcommon.Cleaner;
import mlcommon.CleanupReference;

import plugin.MethodResultSink;

import pooling.ListRecycler;

import retrieval.RetrieverBinder;

import selection.SelectionResult;

import text.Numbers;

import timesource.TimeSource;

import timing.MicrosClock;
import timing.WallClock;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class OptionalModuleHelper implements MicrosClock, ExtractorBinder, FailureListener, RetrieverBinder, ImSessionMap, ListRecycler, HolderFactory, ComponentCreator, TimeConverter, VersionPolicy, WallClock, AdapterFactory, TimeSource, ElapsedClock, LoaderFactory, MethodCallHandler {

    /**
     * Created lazily, under the class lock, by CommonModuleInitializer; null until then.
     */
    public static OptionalModuleHelper instance;

    /** Reads a value as an int in [0, 2^31), accepting numbers and numeric strings; anything else yields 0. */
    public static final int optNonNegativeInt(String key, JSONObject object) {
        if (object.has(key) && !object.isNull(key)) {
            Object value = object.opt(key);
            if (value != null) {
                // Integers return at once; negative ones give 0.
                if (value instanceof Integer) {
                    int intValue = ((Number) value).intValue();
                    return intValue >= 0 ? intValue : 0;
                }
                long longValue;
                if (value instanceof Long) {
                    longValue = ((Number) value).longValue();
                } else if (value instanceof Number) {
                    longValue = ((Number) value).longValue();
                } else {
                    if (!(value instanceof String)) {
                        return 0;
                    }
                    // A string that parses to null gives 0; one that parses goes on to the range
                    // check below.
                    Long parsed = Numbers.toLongOrNull((String) value);
                    if (parsed == null) {
                        return 0;
                    }
                    longValue = parsed;
                }
                // Example: 2147483647 fits and is returned, while 2147483648 or the parsed string
                // "3000000000" fails the range check and gives 0.
                if (0L <= longValue && longValue < 2147483648L) {
                    return (int) longValue;
                }
            }
        }
        return 0;
    }

    /**
     * Writes the string into a fresh text buffer and lets PathOps parse it, passing normalize
     * through unchanged.
     */
    public static Path toPath(String data, boolean normalize) {
        NullChecks.checkParameter(data, "<this>");
        PathBytes slash = PathOps.SLASH;
        TextBuffer buffer = new TextBuffer();
        buffer.writeText(data);
        return PathOps.fromBuffer(buffer, normalize);
    }

    /**
     * File.toString yields the path as the File holds it, and this overload never normalises.
     */
    public static Path toPath(File file) {
        String separator = Path.SEPARATOR;
        String str = file.toString();
        NullChecks.checkExpression(str, "toString(...)");
        return toPath(str, false);
    }

    @Override
    public long nanoTimeMicros() {
        // Truncates to microseconds, so 1,999 ns gives 1 µs.
        return TimeUnit.NANOSECONDS.toMicros(System.nanoTime());
    }

    @Override
    public SelectionResult checkModuleAvailability(Context context, String str, VersionSource versionSource) {
        SelectionResult result = new SelectionResult();
        int localVersion = versionSource.getLocalVersion(context, str);
        result.localVersion = localVersion;
        // A non-zero local version wins: selection becomes -1 and the remote source is never
        // asked.
        if (localVersion != 0) {
            result.selection = -1;
        } else {
            result.remoteVersion = versionSource.getRemoteVersion(context, str, true);
            // Only when the remote version is non-zero does selection become 1; if both are 0,
            // selection keeps the value SelectionResult starts with.
            if (result.remoteVersion != 0) {
                result.selection = 1;
            }
        }
        return result;
    }

    @Override
    public long passThrough(long l) {
        return l;
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Object createMetadataHolder() {
        return new MetadataHolder();
    }

    /**
     * Uses Java object serialization, so every element must be Serializable or writeObject throws
     * NotSerializableException, an IOException.
     */
    public String encodeListToBase64(List list) throws IOException {
        NullChecks.checkParameter(list, "list");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(list);
        objectOutputStream.flush();
        String strEncodeToString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
        NullChecks.checkExpression(strEncodeToString, "toString(...)".equals("") ? "" : "encodeToString(...)");
        return strEncodeToString;
    }

    @Override
    public void setExtractorSource(MediaExtractor extractor, Object source) throws IOException {
        ByteBuffer data = (ByteBuffer) source;
        // The source must be a ByteBuffer, or the cast throws before the extractor is touched.
        extractor.setDataSource(new ByteBufferDataSource(data));
    }

    @Override
    public void clearList(Object obj) {
        ((List) obj).clear();
    }

    @Override
    public ImageLoader createLoader(LoaderKey key, LoaderRegistry registry) {
        return new KeyedImageLoader(key, registry);
    }

    @Override
    public long elapsedRealtimeMicros() {
        return TimeUnit.NANOSECONDS.toMicros(SystemClock.elapsedRealtimeNanos());
    }

    @Override
    public Object createCleanerThread(Container container) {
        // The cleaner registers a CleanupReference to itself in its own reference set. A daemon
        // thread then runs an IndexedTask over the same queue and set, and it does not keep the
        // process alive.
        Cleaner cleaner = new Cleaner();
        IndexedAction action = new IndexedAction(1);
        ReferenceQueue referenceQueue = cleaner.queue;
        Set set = cleaner.references;
        set.add(new CleanupReference(cleaner, referenceQueue, set, action));
        IndexedTask task = new IndexedTask(4, referenceQueue, set);
        Thread thread = new Thread(task, "MlKitCleaner");
        thread.setDaemon(true);
        thread.start();
        return cleaner;
    }

    @Override
    public CodecAdapter createCodecAdapter(AdapterConfig config) throws IOException {
        int sdkInt = Device.sdkInt;
        // From API level 31 upward an asynchronous adapter is built for the track type derived
        // from the format's MIME type; below that DefaultFactory builds the adapter.
        if (sdkInt >= 23 && sdkInt >= 31) {
            int trackType = MimeUtil.trackTypeOf(config.format.sampleMimeType);
            MediaLog.debug("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + Device.trackTypeName(trackType));
            return new AsyncAdapterFactory(trackType).createAdapter(config);
        }
        return new DefaultFactory(23).createAdapter(config);
    }

    @Override
    public ImageLoader createNullLoader() {
        // A loader with the NONE key and no registry.
        return new KeyedImageLoader(LoaderKey.NONE, null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodCallback callback) {
        // Loading the library is the whole call. Success reports null, and any throwable, such as
        // UnsatisfiedLinkError, is reported as an error whose code is the throwable's text.
        try {
            System.loadLibrary("sqlite3");
            ((MethodResultSink) callback).success(null);
        } catch (Throwable th) {
            ((MethodResultSink) callback).error(th.toString(), null, null);
        }
    }

    @Override
    public void setRetrieverSource(MediaMetadataRetriever retriever, Object source) {
        ByteBuffer data = (ByteBuffer) source;
        retriever.setDataSource(new ByteBufferDataSource(data));
    }

    @Override
    public void logInstallFailure(Exception exc) {
        // Only logs; the exception is neither rethrown nor passed on.
        Log.e("OptionalModuleUtils", "Failed to request modules install request", exc);
    }
}

/*
 * Base for detectors bound to a shared task client. The constructor takes a reference on the
 * client, starts a load with NoOpCallable, and registers ModelPreloader on the main executor; its
 * failure callback logs through LOGGER. close, also called on the lifecycle ON_DESTROY event, runs
 * its body once. It clears the held resources and schedules a CloseAction for the client on the
 * detector's executor.
 */
package mlkit.vision;

import scheduler.TaskScheduler;

import app.bridge.adapters.LiveRoomController;

import connectivity.ConnectivityHolder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import tasks.MainExecutor;
import tasks.MediaSession;
import tasks.SessionHolder;

import actions.CloseAction;

import common.Location;

import handles.TaskHandle;

import clients.TaskClient;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MobileVisionBase implements Closeable, LifecycleObserver {
    public static final Location LOGGER = new Location("MobileVisionBase", "");
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final Executor executor;
    public final TaskHandle task;
    /**
     * Its value is passed to the client's load call, and it is cleared on close.
     */
    public final ConnectivityHolder resources = new ConnectivityHolder(4);

    public MobileVisionBase(TaskClient taskClient, Executor executor) {
        this.task = taskClient;
        this.executor = executor;
        ((AtomicInteger) taskClient.refCount).incrementAndGet();
        LiveRoomController liveRoomController = (LiveRoomController) resources.value;
        NoOpCallable noOpCallable = NoOpCallable.INSTANCE;
        SessionHolder load = taskClient.load(executor, noOpCallable, liveRoomController);
        ModelPreloader modelPreloader = ModelPreloader.INSTANCE;
        MainExecutor mainExecutor = MainExecutor.INSTANCE;
        ((SessionHolder) load).addListener(mainExecutor, modelPreloader);
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public synchronized void close() {
        // synchronized together with getAndSet keeps two close calls from both scheduling a
        // CloseAction.
        if (!this.closed.getAndSet(true)) {
            this.resources.clear();
            TaskHandle taskHandle = this.task;
            Executor executor = this.executor;
            if (((AtomicInteger) taskHandle.refCount).get() > 0) {
                MediaSession mediaSession = new MediaSession();
                CloseAction closeAction = new CloseAction(5, taskHandle, mediaSession);
                ((TaskScheduler) taskHandle.scheduler).execute(closeAction, executor);
            } else {
                throw new IllegalStateException();
            }
        }
    }
}

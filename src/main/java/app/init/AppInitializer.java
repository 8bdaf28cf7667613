package app.init;

import app.dispatch2.DispatchAction;

import state.LiveRoomCoordinator;
import state.StateHolder;
import state.StateRegistry;

import domain.DomainSnapshot;

import app.codec.SnapshotFactory;

public abstract class AppInitializer {
    public static volatile StateRegistry sRegistry;

    // Registers an observer on the shared state holder when the class loads.
    static {
        StateHolder holder = StateHolder.instance;
        DomainSnapshot snapshot = SnapshotFactory.create();
        DispatchAction action = new DispatchAction(3);
        holder.observers.register(snapshot, new LiveRoomCoordinator(1, action));
    }
}

package app.live.capture;

import android.view.View;

import checks.NullChecks;

import com.zb.live.sdk.LiveContainerFragment;

import functions.RoomPredicate;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final RoomPredicate callback;

    public final LiveContainerFragment fragment;

    public final String roomKey;

    public LayoutChangeListener(LiveContainerFragment liveContainerFragment, String str, RoomPredicate roomPredicate) {
        this.callback = roomPredicate;
        this.fragment = liveContainerFragment;
        this.roomKey = str;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // Unregisters itself first, so it runs only once per registration.
        view.removeOnLayoutChangeListener(this);
        RoomEntryState roomEntryState = this.fragment.roomEntryPresentation.current;
        // Reports true only if the current room entry's key still equals roomKey. A missing entry
        // compares as null.
        this.callback.invoke(Boolean.valueOf(NullChecks.areEqual(roomEntryState != null ? roomEntryState.key : null, this.roomKey)));
    }
}

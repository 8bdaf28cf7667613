/*
 * A one-shot layout listener: on the first layout change it sees, it unregisters itself and tells
 * the callback whether the fragment's pending room entry still has the id this listener was built
 * with.
 */
package app.live.capture;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.zb.live.sdk.LiveContainerFragment;

import kotlin.jvm.functions.Function1;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final Function1 callback;

    public final LiveContainerFragment fragment;

    public final String roomKey;

    public LayoutChangeListener(LiveContainerFragment liveContainerFragment, String str, Function1 roomPredicate) {
        this.callback = roomPredicate;
        this.fragment = liveContainerFragment;
        this.roomKey = str;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // Removing itself before doing anything else means each registration fires at most once.
        view.removeOnLayoutChangeListener(this);
        PendingEntry roomEntryState = this.fragment.roomEntryPresentation.pending;
        // With no pending entry the left side is null, so the result is false unless roomKey is
        // also null.
        this.callback.invoke(Boolean.valueOf(Intrinsics.areEqual(roomEntryState != null ? roomEntryState.entryId : null, this.roomKey)));
    }
}

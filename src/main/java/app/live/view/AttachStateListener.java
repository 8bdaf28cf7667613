package app.live.view;

import android.view.View;
import android.view.ViewTreeObserver;

import deferred.DeferredTask;


/**
 * Kind 0 expects a LiveSdkPlatformView target. (The menu-popup kinds of this merged listener,
 * bodies of appcompat internals, are not part of the SDK.)
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    // Selects which kind of target this listener serves.
    public final int kind;
    public final Object target;

    public AttachStateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Intentionally empty.
    private final void onAttachedNoOp(View view) {}

    private final void onDetachedNoOp(View view) {}

    private final void onRemovedNoOp(View view) {}

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Posting defers the work until after the current attach dispatch.
        switch (this.kind) {
            case 0: {
                ((LiveSdkPlatformView) this.target).container.post(new DeferredTask(5, this));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0: {
                // Kind 0 keeps its registration across detach, so a later re-attach posts again.
                break;
            }
            default:
                // Kinds 1 and 2 (appcompat menu popups) are in AttachStateLibraryLambdas.
                throw new IllegalArgumentException("Unknown AttachStateListener kind " + this.kind);
        }
    }
}

package app.live.view;

import android.view.View;
import android.view.ViewTreeObserver;

import deferred.DeferredTask;

import popup.AnchoredPopup;
import popup.DomainPoolConfig;

/**
 * Kind 0 expects a LiveSdkPlatformView target, kind 1 an AnchoredPopup, and any other kind a
 * DomainPoolConfig. A target of another type fails the cast in that branch.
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
            case 1: {
                AnchoredPopup owner2 = (AnchoredPopup) this.target;
                ViewTreeObserver observer = owner2.treeObserver;
                if (observer != null) {
                    // A dead ViewTreeObserver throws on listener removal, so the view's current
                    // observer replaces it first.
                    if (!observer.isAlive()) {
                        owner2.treeObserver = view.getViewTreeObserver();
                    }
                    owner2.treeObserver.removeGlobalOnLayoutListener(owner2.layoutListener);
                }
                // Removing itself means the layout listener is unhooked at most once per
                // registration.
                view.removeOnAttachStateChangeListener(this);
                break;
            }
            default: {
                DomainPoolConfig owner3 = (DomainPoolConfig) this.target;
                ViewTreeObserver observer = owner3.treeObserver;
                if (observer != null) {
                    if (!observer.isAlive()) {
                        owner3.treeObserver = view.getViewTreeObserver();
                    }
                    owner3.treeObserver.removeGlobalOnLayoutListener(owner3.layoutListener);
                }
                view.removeOnAttachStateChangeListener(this);
                return;
            }
        }
    }
}

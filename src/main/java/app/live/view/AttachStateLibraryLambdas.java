package app.live.view;

import android.view.View;
import android.view.ViewTreeObserver;

import popup.AnchoredPopup;
import popup.DomainPoolConfig;

/**
 * Kind 0 expects a LiveSdkPlatformView target, kind 1 an AnchoredPopup, and any other kind a
 * DomainPoolConfig. A target of another type fails the cast in that branch.
 *
 * The bodies of AttachStateListener's kinds 1 and 2, moved here unchanged: detach listeners of
 * androidx.appcompat's StandardMenuPopup and CascadingMenuPopup (package-private library fields,
 * merged into the listener by the shrinker). No SDK job uses them; this file stays out of the build.
 */
final class AttachStateLibraryLambdas {
    public int kind;
    public Object target;

    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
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

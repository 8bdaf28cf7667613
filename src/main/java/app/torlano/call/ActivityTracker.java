/*
 * Registered as application lifecycle callbacks, it keeps TorlanoCallActivity.startedActivities up
 * to date and drives the activity's permissionRunner on its mainHandler. A start adds the activity
 * and cancels any queued run. A stop removes the activity and queues the runner 500 ms later, so
 * the runner fires only if no start follows within that window. The other callbacks only check
 * their arguments.
 */
package app.torlano.call;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zb.live.sdk.torlano.TorlanoCallActivity;

import kotlin.jvm.internal.Intrinsics;

// Keeps the set of started activities on TorlanoCallActivity and reschedules its
// delayed runnable when an activity starts or stops.
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Call activity whose started set, main handler and permissionRunner the start and stop
     * callbacks change.
     */
    public final TorlanoCallActivity activity;

    public ActivityTracker(TorlanoCallActivity torlanoCallActivity) {
        this.activity = torlanoCallActivity;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(bundle, "state");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Adding before cancelling means a start that comes within 500 ms of a stop keeps the
        // queued runner from running.
        this.activity.startedActivities.add(activity);
        this.activity.mainHandler.removeCallbacks(this.activity.permissionRunner);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Remove does nothing if the activity was never added.
        this.activity.startedActivities.remove(activity);
        // Each stop queues another copy of the runner; a single removeCallbacks on the next start
        // drops every queued copy.
        this.activity.mainHandler.postDelayed(this.activity.permissionRunner, 500L);
    }
}

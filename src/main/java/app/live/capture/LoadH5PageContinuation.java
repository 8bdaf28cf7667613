/*
 * Loads the H5 page into the fragment's WebView as a one-shot suspend block, started by invoke
 * through a copy made in create. The load goes ahead only while the fragment is added, its views
 * are ready and its entryLoadGeneration still equals the generation captured here, so a request
 * from an earlier entry is dropped. It passes the version info to the bridge, stores a base URL
 * ending in a slash, loads the URL with a route chosen by containerPage and calls
 * enterLiveModuleIfNeeded.
 */
package app.live.capture;

import shared.CharChecks;
import shared.ResultChecks;

import android.webkit.WebView;

import checks.NullChecks;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;

import core.UnitValue;

import coroutines.Scope;

import coroutinesupport.SuspendBlock;

import errors.UnmatchedCaseException;

import functions.PairCallback;

import resumption.Resumable;

import suspension.SuspendState;

import text.Strings;

import version.VersionInfo;

public final class LoadH5PageContinuation extends SuspendBlock implements PairCallback {
    public final LiveContainerFragment fragment;
    public final int generation;
    public final VersionInfo versionInfo;
    public final String url;

    public LoadH5PageContinuation(LiveContainerFragment liveContainerFragment, int i, VersionInfo versionInfo, String url, Resumable continuation) {
        super(2, continuation);
        this.fragment = liveContainerFragment;
        this.generation = i;
        this.versionInfo = versionInfo;
        this.url = url;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Scope scope = (Scope) obj;
        LoadH5PageContinuation continuation = (LoadH5PageContinuation) create((Resumable) obj2, scope);
        UnitValue unit = UnitValue.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Resumable create(Resumable continuation, Object obj) {
        VersionInfo versionInfo = this.versionInfo;
        String url = this.url;
        return new LoadH5PageContinuation(this.fragment, this.generation, versionInfo, url, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SuspendState suspendState = SuspendState.COROUTINE_SUSPENDED;
        ResultChecks.throwOnFailure(obj);
        LiveContainerFragment liveContainerFragment = this.fragment;
        boolean added = liveContainerFragment.isAdded();
        UnitValue unit = UnitValue.INSTANCE;
        // Any failed condition returns unit with no side effects and nothing is retried.
        if (added && liveContainerFragment.viewsReady && this.generation == liveContainerFragment.entryLoadGeneration) {
            LiveBridge liveBridge = liveContainerFragment.bridge;
            String route = null;
            // A null bridge or webView ends in an exception here instead of a load.
            if (liveBridge == null) {
                NullChecks.throwUninitialized("bridge");
                throw null;
            }
            VersionInfo versionInfo = this.versionInfo;
            liveBridge.setVersionInfo$live_core_release(versionInfo);
            String url = this.url;
            String str = Strings.trim(url);
            liveContainerFragment.h5BaseUrl = str.length() <= 0 || !CharChecks.sameChar(str.charAt(Strings.lastIndex(str)), '/', false) ? str.concat("/") : str;
            if (Strings.contains(url, "android_asset", false)) {
                liveContainerFragment.h5BaseUrl = Strings.trim(url).concat("/");
            }
            WebView webView = liveContainerFragment.webView;
            if (webView == null) {
                NullChecks.throwUninitialized("webView");
                throw null;
            }
            ContainerPage containerPage = liveContainerFragment.containerPage;
            // HOME loads the URL unchanged, RECHARGE adds a route, and any other page throws
            // before anything is loaded.
            switch (containerPage) {
                case HOME:
                    break;
                case RECHARGE:
                    route = "/recharge?host=1";
                    break;
                default:
                    throw new UnmatchedCaseException();
            }
            // The page route goes into the URL fragment, replacing any fragment already present.
            webView.loadUrl(route != null ? Strings.substringBefore(url, '#', url) + "#" + route : url);
            // Called only after loadUrl has been issued, with the same version info that was given
            // to the bridge.
            liveContainerFragment.enterLiveModuleIfNeeded(versionInfo);
            return unit;
        }
        return unit;
    }
}

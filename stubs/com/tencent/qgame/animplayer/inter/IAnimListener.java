// Stand-in for VAP's com.tencent.qgame.animplayer.inter.IAnimListener (not served); called members only.
package com.tencent.qgame.animplayer.inter;

public interface IAnimListener {
    void onVideoStart();

    void onVideoComplete();

    void onVideoDestroy();

    void onFailed(int errorType, String errorMsg);

    default boolean onVideoConfigReady(com.tencent.qgame.animplayer.AnimConfig config) {
        return true;
    }

    default void onVideoRender(int frameIndex, com.tencent.qgame.animplayer.AnimConfig config) {
    }
}

// Stand-in for VAP's com.tencent.qgame.animplayer.AnimConfig (not served): the video's frame
// description handed to a listener; the project reads nothing of it.
package com.tencent.qgame.animplayer;

public class AnimConfig {
}

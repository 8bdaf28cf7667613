// Stand-in for com.fluttercandies.photo_manager.util.VideoUtils of the photo_manager Flutter plugin
// (not served): the size and duration read from a video (null when unknown).
package com.fluttercandies.photo_manager.util;

public final class VideoUtils {
    private VideoUtils() {
    }

    public static final class VideoInfo {
        public final Integer width;
        public final Integer height;
        public final Integer duration;

        public VideoInfo(Integer width, Integer height, Integer duration) {
            this.width = width;
            this.height = height;
            this.duration = duration;
        }
    }
}

/* Stand-in for the Baidu cloud media player SDK (closed, not served): only keeps the access key
 * the app sets; playback goes through com.baidu.video.MediaManager. */
package com.baidu.cloud.media.player;

public class BDCloudMediaPlayer {

    private static String accessKey;

    public static void setAK(String ak) {
        accessKey = ak;
    }
}

// Stand-in for the android-youtube-player library's PlayerConstants (only the values the project uses).
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }
    public enum PlayerError { UNKNOWN }
    public enum PlaybackQuality { UNKNOWN }
    public enum PlaybackRate { UNKNOWN }
}

// Stand-in for the android-youtube-player library's PlayerConstants (only the values the project and the stand-in player use).
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState { UNSTARTED, PLAYING, ENDED }
    public enum PlayerError { }
    public enum PlaybackQuality { }
    public enum PlaybackRate { }
}

// Stand-in for the android-youtube-player library's YouTubePlayer (the calls the project makes).
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    boolean addListener(YouTubePlayerListener listener);
    boolean removeListener(YouTubePlayerListener listener);
    void loadVideo(String videoId, float startSeconds);
    void play();
}

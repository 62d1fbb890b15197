// Stand-in for ExoPlayer 2.x PlaybackParameters: only named in Player.EventListener.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}

// Stand-in for ExoPlayer 2.x TrackGroupArray: only named in Player.EventListener.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}

// Stand-in for ExoPlayer 2.x TrackSelectionArray: only named in Player.EventListener.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}

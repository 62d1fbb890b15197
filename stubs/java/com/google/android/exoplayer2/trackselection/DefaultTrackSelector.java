// Stand-in for ExoPlayer 2.x DefaultTrackSelector: no tracks are decoded, so there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}

// Stand-in for ExoPlayer 2.x ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Both arguments are ignored here, unlike ExoPlayer.
 */
public final class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context objContext, DefaultTrackSelector objTrackSelector) {
        return new SimpleExoPlayer();
    }
}

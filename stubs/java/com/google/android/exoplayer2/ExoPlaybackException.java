// Stand-in for ExoPlayer 2.x ExoPlaybackException: a failure to load the media.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable objCause) {
        super(objCause);
    }

    public static ExoPlaybackException createForSource(IOException objCause) {
        return new ExoPlaybackException(objCause);
    }
}

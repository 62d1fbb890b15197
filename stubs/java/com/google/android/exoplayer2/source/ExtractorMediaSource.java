// Stand-in for ExoPlayer 2.x ExtractorMediaSource: a stream URI and the factory that opens it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ExtractorMediaSource {
    private final DefaultDataSourceFactory objDataSourceFactory;
    private final Uri objUri;

    private ExtractorMediaSource(DefaultDataSourceFactory objDataSourceFactory, Uri objUri) {
        this.objDataSourceFactory = objDataSourceFactory;
        this.objUri = objUri;
    }

    // Opens the stream and reads its first bytes; returns how many were read.
    public int load() throws IOException {
        try (InputStream objStream = objDataSourceFactory.open(objUri)) {
            int intRead = objStream.read(new byte[4096]);
            if (intRead < 0) {
                throw new EOFException("No data in " + objUri);
            }
            return intRead;
        }
    }

    public static final class Factory {
        private final DefaultDataSourceFactory objDataSourceFactory;

        public Factory(DefaultDataSourceFactory objDataSourceFactory) {
            this.objDataSourceFactory = objDataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri objUri) {
            return new ExtractorMediaSource(objDataSourceFactory, objUri);
        }
    }
}

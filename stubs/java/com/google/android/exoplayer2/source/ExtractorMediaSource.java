// Stand-in for ExoPlayer 2.x ExtractorMediaSource: a stream URI and the factory that opens it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public final class ExtractorMediaSource {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private final DefaultDataSourceFactory objDataSourceFactory;
    private final Uri objUri;

    private ExtractorMediaSource(DefaultDataSourceFactory objDataSourceFactory, Uri objUri) {
        this.objDataSourceFactory = objDataSourceFactory;
        this.objUri = objUri;
    }

    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    // Opens the stream and reads its first bytes; returns its duration in ms from its length and its first MPEG audio
    // frame's bit rate, or TIME_UNSET for a stream of unknown length.
    public long load() throws IOException {
        URLConnection objConnection = objDataSourceFactory.open(objUri);
        try (InputStream objStream = objConnection.getInputStream()) {
            byte[] arrBytes = new byte[4096];
            int intRead = objStream.read(arrBytes);
            if (intRead < 0) {
                throw new EOFException("No data in " + objUri);
            }
            long intLength = objConnection.getContentLengthLong();
            for (int intByte = 0; intByte + 2 < intRead; intByte++) {
                if ((arrBytes[intByte] & 0xFF) == 0xFF && (arrBytes[intByte + 1] & 0xE0) == 0xE0) {
                    int intKbps = MPEG1_LAYER3_KBPS[(arrBytes[intByte + 2] >> 4) & 0x0F];
                    // Unlike ExoPlayer, which parses the stream, this takes the duration from the
                    // first frame's bit rate: 960,000 bytes at 128 kbps give 60,000 ms.
                    return intLength > 0 && intKbps > 0 ? intLength * 8 / intKbps : TIME_UNSET;
                }
            }
            return TIME_UNSET;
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

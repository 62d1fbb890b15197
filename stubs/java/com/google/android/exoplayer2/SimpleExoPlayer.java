// Stand-in for ExoPlayer 2.x SimpleExoPlayer: opens the stream to report BUFFERING then READY; no audio is decoded.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler objHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> arrListeners = new CopyOnWriteArrayList<>();
    private volatile boolean blnReleased;
    private volatile int intLoadId;
    private boolean blnPlayWhenReady;
    private int intState = STATE_IDLE;
    private long intPositionMs;
    private long intDurationMs = ExtractorMediaSource.TIME_UNSET;
    private long intPositionAt;
    private float dblVolume = 1f;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener objListener) {
        arrListeners.add(objListener);
    }

    // Loads on a thread of its own; the outcome reaches the listeners on the main thread.
    public void prepare(final ExtractorMediaSource objSource) {
        final int intId = ++intLoadId;
        setState(STATE_BUFFERING);
        seekTo(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long intDuration = objSource.load();
                    objHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (intId == intLoadId && !blnReleased) {
                                intDurationMs = intDuration;
                                // READY comes from the stream opening, whereas ExoPlayer reaches
                                // it only with media buffered.
                                setState(STATE_READY);
                            }
                        }
                    });
                } catch (final IOException e) {
                    objHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (intId == intLoadId && !blnReleased) {
                                for (Player.EventListener objListener : arrListeners) {
                                    objListener.onPlayerError(ExoPlaybackException.createForSource(e));
                                }
                                setState(STATE_IDLE);
                            }
                        }
                    });
                }
            }
        }, "SimpleExoPlayer").start();
    }

    public boolean getPlayWhenReady() {
        return blnPlayWhenReady;
    }

    public void setPlayWhenReady(boolean blnPlay) {
        if (blnPlay != blnPlayWhenReady) {
            holdPosition();
            blnPlayWhenReady = blnPlay;
            notifyState();
        }
    }

    public long getCurrentPosition() {
        // Advances by the wall clock while playing and READY, not by played audio as in ExoPlayer,
        // and never stops at the duration; STATE_ENDED is never entered.
        return intPositionMs + (blnPlayWhenReady && intState == STATE_READY ? SystemClock.elapsedRealtime() - intPositionAt : 0);
    }

    public long getDuration() {
        return intDurationMs;
    }

    public void seekTo(long intMs) {
        intPositionMs = Math.max(0, intMs);
        intPositionAt = SystemClock.elapsedRealtime();
    }

    public void setVolume(float dblNewVolume) {
        // Only stored here; ExoPlayer changes the audio output's volume.
        dblVolume = dblNewVolume;
    }

    public float getVolume() {
        return dblVolume;
    }

    public void stop() {
        intLoadId++;
        setState(STATE_IDLE);
    }

    public void release() {
        intLoadId++;
        holdPosition();
        intState = STATE_IDLE;
        blnReleased = true;
        arrListeners.clear();
    }

    private void holdPosition() {
        intPositionMs = getCurrentPosition();
        intPositionAt = SystemClock.elapsedRealtime();
    }

    private void setState(int intNewState) {
        if (intNewState != intState) {
            holdPosition();
            intState = intNewState;
            notifyState();
        }
    }

    // As in ExoPlayer 2.x, a change made on the main thread reaches the listeners within the call.
    private void notifyState() {
        for (Player.EventListener objListener : arrListeners) {
            objListener.onPlayerStateChanged(blnPlayWhenReady, intState);
        }
    }
}

/*
 * Wraps a DefaultLoadControl and forwards every call to it except shouldContinueLoading. That
 * method first stops loading once the buffered duration reaches capUs for the current position.
 * startUs and quick are static and volatile, and nothing in this class writes them, so every
 * instance reads the same values at each call.
 */
package com.velsatia.tube;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

// DefaultLoadControl 위에 버퍼 상한을 덧씌운다: quick 이면 15초, 시작(startUs) 후 60초 안이면 60초,
// 그 뒤엔 상한 없이 기본 정책에 맡긴다.
final class TubeLoad implements LoadControl {
    final DefaultLoadControl d;
    static volatile long startUs;
    static volatile boolean quick;
    TubeLoad() {
        // Buffer thresholds: at least 15 s buffered, at most 30 minutes, 1 s to start, 2 s after a
        // rebuffer. The 128 MB byte target wins over the time limits, so loading can stop before
        // 30 minutes, and 20 s of back buffer is kept from a keyframe.
        d = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 1800000, 1000, 2000)
                .setTargetBufferBytes(128 * 1024 * 1024) // 128MB
                .setPrioritizeTimeOverSizeThresholds(false) // 위 크기 캡 적용
                .setBackBuffer(20000, true)
                .build();
    }
    // quick 이면 15초, 시작 후 60초 안이면 60초, 그 뒤엔 상한 없음
    long capUs(long posUs) {
        if (quick) return 15_000_000L;
        // Example: with startUs 0, a position of 30 s gets a 60 s cap and 90 s gets none; a
        // position before startUs gives a negative difference and also gets the cap.
        if (posUs - startUs < 60_000_000L) return 60_000_000L;
        return Long.MAX_VALUE;
    }
    @Override public boolean shouldContinueLoading(Parameters p) {
        // The default policy is consulted only while the buffer is under the cap.
        if (p.bufferedDurationUs >= capUs(p.playbackPositionUs)) return false;
        return d.shouldContinueLoading(p);
    }
    @Override public void onPrepared(PlayerId id) { d.onPrepared(id); }
    @Override public void onTracksSelected(Parameters p, TrackGroupArray t, ExoTrackSelection[] s) { d.onTracksSelected(p, t, s); }
    @Override public void onStopped(PlayerId id) { d.onStopped(id); }
    @Override public void onReleased(PlayerId id) { d.onReleased(id); }
    @Override public Allocator getAllocator(PlayerId id) { return d.getAllocator(id); }
    @Override public long getBackBufferDurationUs(PlayerId id) { return d.getBackBufferDurationUs(id); }
    @Override public boolean retainBackBufferFromKeyframe(PlayerId id) { return d.retainBackBufferFromKeyframe(id); }
    @Override public boolean shouldContinuePreloading(PlayerId id, Timeline t, MediaSource.MediaPeriodId m, long b) { return d.shouldContinuePreloading(id, t, m, b); }
    /**
     * Playback start thresholds come unchanged from the default policy.
     */
    @Override public boolean shouldStartPlayback(Parameters p) { return d.shouldStartPlayback(p); }
}

/*
 * Automatic loudness leveling for the ExoPlayer audio sink that factory() builds, with this class
 * as its only audio processor. For 16-bit PCM, queueInput splits the input into 50 ms blocks and
 * measures each block's RMS level. Blocks above a -50 dB gate update a moving level estimate. A
 * gain ramp then pulls the estimate toward TARGET_DB, within +12/-12 dB, and a cap keeps each
 * block's peak at or below 32000. With the static on flag false, the target gain is 1.0 but the
 * peak cap still applies.
 */
package com.velsatia.tube;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class TubeLevel extends BaseAudioProcessor {
    // 목표 레벨(dBFS)과 올림 한도(dB)
    static final double TARGET_DB = -18.0;
    static final double MAX_UP = 12.0;

    static volatile boolean on = true;
    /**
     * The gain reached at the end of the previous block, which is where the next block's ramp
     * starts.
     */
    double gain = 1.0;
    // 블록별로 GATE_DB 를 넘는 레벨만 이동평균(정상 3초, 빠른 창 0.4초)해 추정치 갱신.
    double estDb = TARGET_DB;
    /**
     * Defaults until onConfigure supplies the real stream format.
     */
    int rate = 44100, ch = 2;
    static final double GATE_DB = -50.0;
    static final double MAX_DOWN = -12.0;
    double fastLeft; // 남은 빠른 추적 시간(초) — configure/flush/reset 때 2.0 으로 장전, 0 이하면 3초 정상창

    /**
     * Each built sink gets its own TubeLevel, so gain and estimate state are per sink.
     */
    static DefaultRenderersFactory factory(Context c) {
        return new DefaultRenderersFactory(c) {
            @Override protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput, boolean enableAudioOutputPlaybackParams) {
                return new DefaultAudioSink.Builder(ctx)
                        .setAudioProcessors(new AudioProcessor[]{ new TubeLevel() })
                        .build();
            }
        };
    }

    @Override protected AudioFormat onConfigure(AudioFormat in) throws UnhandledAudioFormatException {
        // queueInput reads 2-byte samples, so any other encoding is refused here.
        if (in.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(in);
        rate = in.sampleRate; ch = in.channelCount; fastLeft = 2.0; return in;
    }
    @Override protected void onFlush() {
        // 플러시 뒤엔 2초 빠른창으로 새 구간을 붙잡는다
        fastLeft = 2.0;
    }
    @Override protected void onReset() { estDb = TARGET_DB; gain = 1.0; fastLeft = 2.0; }

    @Override public void queueInput(ByteBuffer in) {
        int bytes = in.remaining();
        if (bytes == 0) return;
        ByteBuffer out = replaceOutputBuffer(bytes);
        in.order(ByteOrder.LITTLE_ENDIAN);
        // Example: 4096 bytes of stereo input give 4096 / 2 / 2 = 1024 frames.
        int frames = bytes / 2 / ch;
        // At 44100 Hz a block is 2205 frames; below 1280 Hz the 64-frame minimum applies.
        int sub = Math.max(64, rate / 20); // 50ms 블록(최소 64프레임)
        int base = in.position();
        for (int f = 0; f < frames; f += sub) {
            int n = Math.min(sub, frames - f);
            int nSamp = ch * n;
            // peak starts at 1 so the ceiling division below never divides by zero.
            double eSum = 0; int peak = 1;
            for (int i = 0; i < nSamp; i++) {
                short v = in.getShort(base + i * 2);
                eSum += (double) v * v;
                int a = Math.abs(v); if (a > peak) peak = a;
            }
            double gTarget = 1.0;
            double dt = (double) n / rate;
            if (on) {
                // Mean square relative to full scale, with 1e-12 keeping silence finite at -120
                // dB; a mean square of 32768²/100 gives -20 dB, so est becomes -17.
                double measured = 10 * Math.log10(eSum / nSamp / (32768.0 * 32768.0) + 1e-12);
                double est = measured + 3; // +3 dB 보정
                // Blocks at or below the gate leave the estimate alone, so silence does not pull
                // the gain up.
                if (est > GATE_DB) {
                    double k = fastLeft > 0 ? 0.4 : 3.0;
                    // With 50 ms blocks the estimate moves 1/60 of the gap per block in the
                    // 3-second window, and 1/8 in the 0.4-second fast window.
                    estDb += (est - estDb) * Math.min(1.0, dt / k);
                }
                fastLeft -= dt;
                // Example: an estimate of -30 dB asks for +12 dB, a gain of about 3.98; an
                // estimate of 0 dB asks for -18, clamped to -12, about 0.251.
                gTarget = Math.pow(10, Math.max(MAX_DOWN, Math.min(MAX_UP, TARGET_DB - estDb)) / 20);
            }
            // Example: a block peak of 16000 allows a gain of at most 2.0.
            double ceil = 32000.0 / peak; // 블록 피크가 32000 을 넘지 않게 하는 게인 상한
            double start = gain, end = Math.min(gTarget, ceil);
            // A lower target is reached within this block, while a higher one covers dt/0.5 of the
            // gap, which is 10% per 50 ms block.
            if (!(end < start)) end = start + (end - start) * Math.min(1.0, dt / 0.5); // 올라가는 쪽만 0.5초 스무딩(내릴 땐 즉시)
            for (int i = 0; i < n; i++) {
                // Gain ramps linearly per frame, clamped to the ceiling because the starting gain
                // may be above this block's cap.
                double g = start + (end - start) * (i + 1) / (double) n;
                if (g > ceil) g = ceil;
                for (int c = 0; c < ch; c++)
                    out.putShort((short) Math.max(-32768, Math.min(32767, (int) Math.round(in.getShort(base + (i * ch + c) * 2) * g))));
            }
            gain = end;
            // Advances to the next block's first byte; in is read by absolute index, so its
            // position only moves at the end.
            base += nSamp * 2;
        }
        ((Buffer) in).position(in.limit());
        ((Buffer) out).flip();
    }
}

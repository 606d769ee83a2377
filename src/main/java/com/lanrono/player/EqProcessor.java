/*
 * Processes PCM audio in a media3 processing chain, applying a gain, an optional eight-band biquad
 * equalizer and an optional level meter to 16-bit or float samples. EQ settings are static and
 * shared by every instance: setEq publishes a new gain array and bumps a version counter, and each
 * instance rebuilds its own coefficients lazily on its next queueInput. onConfigure fixes channel
 * count, sample rate and sample type and has to run before input arrives; queueInput then filters
 * frame by frame and, when metering is on, feeds a mono mix to meter, whose per-block levels
 * levelAt reads back by playback position. Flush and reset clear filter state and the block count.
 */
package com.lanrono.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * Real-time DSP in the ExoPlayer pipeline:
 *  - chained biquad EQ bands (low shelf, peaking bands, high shelf),
 *  - a gain multiplier,
 *  - a ring of recent block RMS levels of the lowpassed mono signal, read back via levelAt().
 */
final class EqProcessor extends BaseAudioProcessor {
    /**
     * Frames per meter block; at 44100 Hz a block lasts about 11.6 ms.
     */
    private static final int BLOCK = 512;
    /**
     * Blocks kept in the ring; 1024 blocks of 512 frames at 44100 Hz cover about 11.9 s.
     */
    private static final int RING = 1024;
    static final float[] FREQS = {60, 170, 310, 600, 1000, 3000, 6000, 12000};
    private static final int BANDS = FREQS.length;
    /**
     * Replaced whole by setEq and never written in place, so coefficients reads one consistent
     * array.
     */
    private static volatile float[] eqGains = new float[BANDS];
    private static volatile boolean eqOn = false;
    /**
     * Each instance compares this with its own version to detect stale coefficients.
     */
    private static volatile int eqVersion = 0;

    // ---- 8-band EQ + gain multiplier ----
    private volatile float gain = 1f;

    // ---- RMS level ring (block = 512 mono frames) ----
    static volatile boolean metering = false; // enables the level meter
    /**
     * Sum of squared lowpassed samples in the current block; inBlock counts its frames so far.
     */
    private double acc;
    private int inBlock;
    private final float[] ring = new float[RING];
    /**
     * Completed blocks since the last flush; levelAt reads it once into a local.
     */
    private volatile long blocks = 0;

    // ---- EQ state ----
    private final double[][] co = new double[BANDS][5]; // b0,b1,b2,a1,a2 (a0 normalized out)
    /**
     * Filter memory per band and channel, resized to the channel count in onConfigure.
     */
    private double[][][] z = new double[BANDS][2][2];   // [band][channel][2] filter states
    private int channels = 2;
    private float rate = 44100;
    private boolean isFloat = false;
    /**
     * -1 never equals eqVersion, which forces a recompute on the next input.
     */
    private int version = -1;
    /**
     * True only while at least one band is boosted or cut by more than 0.01 dB.
     */
    private boolean active = false;

    EqProcessor() {
    }

    static void setEq(boolean on, float[] gains) {
        float[] g = new float[BANDS];
        // Copies at most BANDS values; a shorter or null array leaves the remaining bands at 0 dB.
        for (int i = 0; i < BANDS && gains != null && i < gains.length; i++) g[i] = gains[i];
        eqGains = g; eqOn = on; eqVersion++;
    }

    void setGain(float g) { this.gain = g; }

    @Override
    protected AudioFormat onConfigure(AudioFormat in) throws UnhandledAudioFormatException {
        // Only 16-bit and float PCM are handled; any other encoding throws.
        if (in.encoding != C.ENCODING_PCM_16BIT && in.encoding != C.ENCODING_PCM_FLOAT)
            throw new UnhandledAudioFormatException(in);
        channels = in.channelCount;
        rate = in.sampleRate;
        isFloat = in.encoding == C.ENCODING_PCM_FLOAT;
        z = new double[BANDS][channels][2];
        version = -1;     // recompute coefficients next block
        // The meter's lowpass coefficients depend on the rate, so they are rebuilt here as well.
        lowpass(150, 0.707); // lowpass for the level meter
        return in;        // passthrough format
    }

    @Override
    public void queueInput(ByteBuffer in) {
        int bytes = in.remaining();
        if (bytes == 0) return;
        // Coefficients refresh only at buffer boundaries, so an EQ change takes effect from the
        // next buffer.
        if (version != eqVersion) coefficients();
        ByteBuffer out = replaceOutputBuffer(bytes);
        // Settings are copied to locals so a change during this buffer cannot switch paths
        // halfway.
        float g = gain;
        boolean eq = active;
        boolean meter = metering;
        if (!eq && g == 1f && !meter) { // pure bit-perfect passthrough
            out.put(in);
            out.flip();
            return;
        }
        // A frame is channels times 4 bytes for float or 2 for 16-bit; e.g. a 4096-byte stereo
        // 16-bit buffer holds 1024 frames.
        int frames = bytes / (channels * (isFloat ? 4 : 2));
        for (int f = 0; f < frames; f++) {
            double mono = 0;
            for (int c = 0; c < channels; c++) {
                double x = isFloat ? in.getFloat() : in.getShort() / 32768.0;
                x *= g;
                if (eq) {
                    // Bands run in series per channel, each as a transposed direct-form II biquad
                    // whose two state values carry over between buffers.
                    for (int b = 0; b < BANDS; b++) {
                        double[] k = co[b];
                        double[] s = z[b][c];
                        double y = k[0] * x + s[0];
                        s[0] = k[1] * x - k[3] * y + s[1];
                        s[1] = k[2] * x - k[4] * y;
                        x = y;
                    }
                }
                mono += x;
                // Float output is written unclamped; 16-bit output is scaled by 32767 and clamped,
                // so 1.2 becomes 32767.
                if (isFloat) out.putFloat((float) x);
                else out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x * 32767))));
            }
            // The meter sees the average of all channels after gain and EQ.
            if (meter) meter(mono / channels);
        }
        // Marks the input buffer fully consumed.
        in.position(in.limit());
        out.flip();
    }

    // ---- level meter: lowpassed mono mix, RMS per block mapped to 0..1 ----
    private double lz1, lz2;
    private double[] lp = new double[5];
    private void meter(double x) {
        double y = lp[0] * x + lz1;
        lz1 = lp[1] * x - lp[3] * y + lz2;
        lz2 = lp[2] * x - lp[4] * y;
        acc += y * y;
        if (++inBlock == BLOCK) {
            // RMS goes to dB, then -40 dB maps to 0 and -8 dB to 1; e.g. an RMS of 0.1 is -20 dB
            // and stores 0.625. The 1e-9 keeps log10 finite on silence.
            double rms = Math.sqrt(acc / BLOCK);
            double db = 20 * Math.log10(1e-9 + rms);
            ring[(int) (blocks % RING)] = (float) Math.max(0, Math.min(1, (db + 40) / 32));
            blocks++;
            acc = 0;
            inBlock = 0;
        }
    }

    // Level of the block at the given stream position; falls back to the latest block.
    float levelAt(long ms) {
        long written = blocks;
        if (written == 0) return 0f;
        // Position to block index: 10000 ms at 44100 Hz gives 10 * 44100 / 512 = 861.3, so block
        // 861.
        long b = (long) (ms / 1000.0 * rate / BLOCK);
        if (b < 0) b = 0;
        // A block not yet written, or one already overwritten in the ring, is replaced by the
        // latest block.
        if (b >= written || written - b >= RING) b = written - 1;
        return ring[(int) (b % RING)];
    }

    @Override
    protected void onFlush(StreamMetadata m) {
        // Filter states and meter blocks restart from zero, so levelAt positions count from the
        // flush.
        z = new double[BANDS][channels][2];
        acc = 0;
        lz2 = lz1 = 0;
        inBlock = 0;
        blocks = 0;
    }

    @Override
    protected void onReset() {
        onFlush(StreamMetadata.DEFAULT);
    }

    // Recompute all band coefficients from the current eqGains (RBJ peaking / shelves).
    private void coefficients() {
        version = eqVersion;
        float[] gains = eqGains;
        boolean any = false;
        for (int b = 0; b < BANDS; b++) {
            // With EQ off every band gets 0 dB, so A = 1, each filter passes samples unchanged and
            // active ends up false.
            double gdb = eqOn ? gains[b] : 0;
            if (Math.abs(gdb) > 0.01) any = true;
            // The centre frequency stays below 0.45 of the rate so w remains under pi; at 22050 Hz
            // the 12000 Hz band moves to 9922.5 Hz.
            double f = Math.min(FREQS[b], rate * 0.45);
            double A = Math.pow(10, gdb / 40), w = 2 * Math.PI * f / rate;
            double b0, b1, b2, a0, a1, a2;
            if (b == 0 || b == BANDS - 1) { // lowshelf : highshelf
                // Shelf slope of 1, for which the shelf alpha reduces to sin(w)/2 times sqrt(2).
                double alpha = Math.sin(w) / 2 * Math.sqrt(2);
                double sq = 2 * Math.sqrt(A) * alpha;
                if (b == 0) {
                    b0 = A * ((A + 1) - (A - 1) * Math.cos(w) + sq);
                    b1 = 2 * A * ((A - 1) - (A + 1) * Math.cos(w));
                    b2 = A * ((A + 1) - (A - 1) * Math.cos(w) - sq);
                    a0 = (A + 1) + (A - 1) * Math.cos(w) + sq;
                    a1 = -2 * ((A - 1) + (A + 1) * Math.cos(w));
                    a2 = (A + 1) + (A - 1) * Math.cos(w) - sq;
                } else {
                    b0 = A * ((A + 1) + (A - 1) * Math.cos(w) + sq);
                    b1 = -2 * A * ((A - 1) + (A + 1) * Math.cos(w));
                    b2 = A * ((A + 1) + (A - 1) * Math.cos(w) - sq);
                    a0 = (A + 1) - (A - 1) * Math.cos(w) + sq;
                    a1 = 2 * ((A - 1) - (A + 1) * Math.cos(w));
                    a2 = (A + 1) - (A - 1) * Math.cos(w) - sq;
                }
            } else { // peaking, Q=1
                double alpha = Math.sin(w) / 2;
                b0 = 1 + alpha * A;
                b1 = -2 * Math.cos(w);
                b2 = 1 - alpha * A;
                a0 = 1 + alpha / A;
                a1 = -2 * Math.cos(w);
                a2 = 1 - alpha / A;
            }
            // Dividing by a0 gives the normalised form queueInput expects, with co holding b0, b1,
            // b2, a1, a2.
            co[b][0] = b0 / a0; co[b][1] = b1 / a0; co[b][2] = b2 / a0;
            co[b][3] = a1 / a0; co[b][4] = a2 / a0;
        }
        active = any;
    }

    private void lowpass(double f, double q) {
        // Lowpass biquad coefficients in the same normalised layout; onConfigure requests 150 Hz
        // with Q 0.707.
        double w = 2 * Math.PI * f / rate, alpha = Math.sin(w) / (2 * q);
        double a0 = 1 + alpha;
        lp = new double[]{(1 - Math.cos(w)) / 2 / a0, (1 - Math.cos(w)) / a0,
            (1 - Math.cos(w)) / 2 / a0, -2 * Math.cos(w) / a0, (1 - alpha) / a0};
    }
}

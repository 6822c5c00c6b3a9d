/*
 * Wraps one native LAME encoder: the Builder collects rates, channels, bitrate and quality, create
 * passes them to nativeInit, and the returned handle goes with every later native call. The calls
 * run in order: encode for each block of samples, then flush once for the last frames, then close
 * to free the native state.
 */
package com.bravatro.thanks.touch.lame;

/**
 * MP3 encoder over LAME. Each instance owns its own native LAME state; the native library
 * "mp3lame" must be loaded before the first Encoder is built (AudioRecorder loads it).
 */
public class Encoder {

    // Native LAME state of this encoder, 0 once closed.
    private long mHandle;

    private Encoder(Builder builder) {
        mHandle = nativeInit(builder.mInSampleRate, builder.mOutChannels, builder.mOutSampleRate,
                builder.mOutBitrate, builder.mQuality);
    }

    /**
     * Encodes 16-bit PCM samples. With one channel only the left buffer is read.
     *
     * @param left     PCM samples of the left (or only) channel
     * @param right    PCM samples of the right channel
     * @param samples  number of samples per channel
     * @param mp3buf   output buffer, at least 1.25 * samples + 7200 bytes
     * @return number of bytes written to mp3buf, or a negative LAME error code
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        // Sizing example: a block of 1152 samples per channel needs at least 1.25 × 1152 + 7200 =
        // 8640 bytes of mp3buf.
        return nativeEncode(mHandle, left, right, samples, mp3buf);
    }

    /**
     * Writes what the encoder still holds.
     *
     * @param mp3buf  output buffer, at least 7200 bytes
     * @return number of bytes written to mp3buf, or a negative LAME error code
     */
    public int flush(byte[] mp3buf) {
        // Belongs after the last encode and before close, because close frees the state that holds
        // the buffered frames.
        return nativeFlush(mHandle, mp3buf);
    }

    /**
     * Frees the native LAME state. The encoder is not usable afterwards.
     */
    public void close() {
        nativeClose(mHandle);
        // Setting the handle to 0 means the freed native state is not reached through this field
        // again.
        mHandle = 0;
    }

    private static native long nativeInit(int inSampleRate, int outChannels, int outSampleRate,
            int outBitrate, int quality);

    private static native int nativeEncode(long handle, short[] left, short[] right, int samples,
            byte[] mp3buf);

    private static native int nativeFlush(long handle, byte[] mp3buf);

    private static native void nativeClose(long handle);

    /**
     * Collects the settings for create. The four constructor values are required; quality is
     * optional and defaults to 5. For example, new Builder(44100, 1, 44100,
     * 128).quality(2).create() builds a mono encoder at 128 kbit/s.
     */
    public static class Builder {
        private final int mInSampleRate;
        private final int mOutChannels;
        private final int mOutSampleRate;
        private final int mOutBitrate;
        // 5 is LAME's "good quality, fast" (0 best .. 9 worst).
        private int mQuality = 5;

        /**
         * @param inSampleRate   input sample rate in Hz
         * @param outChannels    number of channels, of the input and of the MP3 (1 mono, 2 stereo)
         * @param outSampleRate  MP3 sample rate in Hz
         * @param outBitrate     constant MP3 bitrate in kbit/s
         */
        public Builder(int inSampleRate, int outChannels, int outSampleRate, int outBitrate) {
            mInSampleRate = inSampleRate;
            mOutChannels = outChannels;
            mOutSampleRate = outSampleRate;
            mOutBitrate = outBitrate;
        }

        /**
         * @param quality  LAME algorithm quality, 0 best (slow) to 9 worst (fast)
         * @return this builder
         */
        public Builder quality(int quality) {
            // The value is not range-checked here; it goes to nativeInit as given.
            mQuality = quality;
            return this;
        }

        public Encoder create() {
            return new Encoder(this);
        }
    }
}

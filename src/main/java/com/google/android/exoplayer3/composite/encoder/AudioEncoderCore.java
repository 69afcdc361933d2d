/*
 * Encodes PCM audio taken from a shared rolling buffer into AAC with MediaCodec on its own thread
 * and queues the encoded samples for a muxer. The constructor configures and starts the codec, and
 * start() launches run(). run() loops while mRunning is set and calls drainAudio only when
 * isMuxerStarted() is true, notifyEncode has set mRecording, and the rolling buffer holds data.
 * drainAudio feeds one input buffer and copies each ready output into a MutexBean on a bounded
 * queue, which drainEncoder empties into the muxer track.
 */
package com.google.android.exoplayer3.composite.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioEncoderCore extends MediaEncoderCore implements Runnable {
    protected final String TAG = getClass().getSimpleName();
    /**
     * MediaCodec dequeue timeouts are in microseconds, so each wait lasts up to 1 ms.
     */
    private final int TIMEOUT_S = 1000;
    private Thread mThread = null;
    private int mAudioBitrate;
    private int mAudioSampleRate;
    private int mNumAudioChannels;
    /**
     * Presentation time for the next input buffer, in microseconds; it starts at 0 and only grows
     * as PCM is fed.
     */
    private long audioTimeStampUs = 0;

    /**
     * Volatile because stop() is called from another thread than the loop that reads it.
     */
    protected volatile boolean mRunning;
    /**
     * Hands encoded samples from the encoder thread, in drainAudio, to whoever calls drainEncoder.
     */
    private Queue<MutexBean> mMutexBeanQueue;

    public AudioEncoderCore(AndroidMuxer mMuxer, EncoderConfig config, MediaEncoderCoreCallback callback) {
        super(mMuxer, callback);

        mRunning = false;
        audioTimeStampUs = 0;

        mAudioSampleRate    = config.getAudioSampleRate();
        mNumAudioChannels   = config.getNumAudioChannels();
        mAudioBitrate       = config.getAudioBitrate();

        mMutexBeanQueue = new ArrayBlockingQueue<>(100000);

        // The codec is built and started here, so an IOException surfaces from the constructor as
        // a RuntimeException.
        prepareEncoder();
    }

    @Override
    protected boolean isSurfaceInput() {
        return false;
    }

    private void prepareEncoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mAudioSampleRate, mNumAudioChannels);

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mAudioSampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mNumAudioChannels);
        // A channel mask is set only for one or two channels; other counts leave it unset.
        if (mNumAudioChannels == 2) {
            format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        } else if (mNumAudioChannels == 1) {
            format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        }

        String str = " AudioBitrate=" + mAudioBitrate + " AudioSamplerate=" + mAudioSampleRate + "  NumAudioChannels=" + mNumAudioChannels;
        Log.i(TAG, "DEV-DEBUG ==> audio. configure format:" + str + "  . Encoder out format:" + format);

        try {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "prepareEncoder Audio error:" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Once the queue holds 100000 beans, offer returns false and the new bean is dropped without
     * notice.
     */
    public synchronized void addMutexData(MutexBean bean) {

        mMutexBeanQueue.offer(bean);
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            // A new thread is made only if none exists or the last one has ended; after a quick
            // stop() and start(), a still-looping thread simply sees mRunning true again.
            if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
                mThread = new Thread(this);
                mThread.start();
            }
        }
    }

    public void stop() {
        // Only clears the flag: the loop ends at its next check, and the codec is not stopped
        // here.
        mRunning = false;
    }

    @Override
    protected void notifyEncode() {
        // Nothing in this class clears mRecording once it is set.
        mRecording = true;
    }

    @Override
    public void run() {
        // When a condition fails, the loop checks again at once without waiting.
        while (mRunning) {
            if (isMuxerStarted()) {
                try {
                    if (RollingBufferManage.getInstance().getRollingBuffSize() > 0 && mRecording) {
                        drainAudio(false);
                    }
                } catch (Exception e) {
                    // A failing pass is logged and the loop goes on.
                    Log.e(TAG, "run Audio error:" + e);
                }
            }
        }

        RollingBufferManage.getInstance().resetRollingBuffer();
        Log.i(TAG, "COMPOSE-DEBUG audioEncode thread exit.");
    }

    /**
     * With endOfStream false, at most one queued sample is written per call; with true, the whole
     * queue is written. An empty queue writes nothing.
     */
    public void drainEncoder(boolean endOfStream) {
        while (!mMutexBeanQueue.isEmpty()) {
            MutexBean bean = mMutexBeanQueue.poll();

            Log.d(TAG, "audio writeSampleData presentationTimeUs=" + bean.getBufferInfo().presentationTimeUs);
            mMuxer.writeSampleData(mTrackIndex, bean.getByteBuffer(), bean.getBufferInfo());

            if (!endOfStream) {
                break;
            }
        }
    }

    private void drainAudio(boolean endOfStream) {
        ByteBuffer inputBuffer;
        ByteBuffer outputBuffer;
        // A negative index means no input buffer freed up in time, so feeding is skipped and only
        // output is drained.
        int inputBufferIndex = mEncoder.dequeueInputBuffer(TIMEOUT_S);
        if (inputBufferIndex >= 0) {
            inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
            try {
                ((Buffer) inputBuffer).clear();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // A negative read means no PCM was taken, so the input buffer goes back to the codec
            // empty and nothing is drained this pass.
            if (RollingBufferManage.getInstance().readBuffer(inputBuffer, inputBuffer.remaining()) < 0) {
                mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, audioTimeStampUs, 0);
                return;
            }

            // The buffer is stamped with the time before this buffer's duration is added.
            mEncoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), audioTimeStampUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            // Microseconds per sample frame, about 22.68 at 44100 Hz.
            float duration = 1000000.0f / mAudioSampleRate;
            int frameLen = inputBuffer.limit();
            // Two bytes per channel per sample frame, as with 16-bit PCM. In stereo at 44100 Hz,
            // 4096 bytes give 1024 frames, or 23219 us after truncation.
            long samples = frameLen / (2 * mNumAudioChannels);
            audioTimeStampUs += (long) (duration * samples);

            Log.d(TAG, "audio audioTimeStampUs = " + audioTimeStampUs + "  frameLen=" + frameLen + " samples = " + samples);
        }

        byte[] buff;
        MediaCodec.BufferInfo mBufferInfo;

        // Format-change and try-later codes are negative, so they end the pass at the next check
        // without further handling.
        for (; ; ) {
            mBufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_S);

            if (outputBufferIndex < 0) {
                return;
            }
            outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);

            // Codec config data has its size zeroed, so it is released without being queued.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mBufferInfo.size = 0;
            }

            if (mBufferInfo.size > 0) {
                ((Buffer) outputBuffer).position(mBufferInfo.offset);
                ((Buffer) outputBuffer).limit(mBufferInfo.offset + mBufferInfo.size);

                buff = new byte[mBufferInfo.size];
                // The copy lets the output buffer go back to the codec right away.
                outputBuffer.get(buff);

                Log.d(TAG, "add MutexBeanQueue audio presentationTimeUs=" + mBufferInfo.presentationTimeUs + "  audioTimeStampUs = " + audioTimeStampUs);
                addMutexData(new MutexBean(buff, mBufferInfo, false));
            }

            mEncoder.releaseOutputBuffer(outputBufferIndex, false);

            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }

        // Reached only after an end-of-stream flag; getting one while endOfStream is false logs a
        // warning.
        if (!endOfStream) {
            Log.w(TAG, "reached end of stream unexpectedly");
        } else {
            Log.d(TAG, "end of stream reached");
        }
    }
}

package com.google.android.exoplayer3.composite.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer3.composite.StringUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This class wraps up the core components used for surface-input video encoding.
 * <p>
 * Once created, frames are fed to the input surface.  Remember to provide the presentation interval time stamp as well!
 */
public class VideoEncoderCore extends MediaEncoderCore {

    protected final String TAG = this.getClass().getSimpleName();

    private Surface mInputSurface;

    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private double mFrameRate;
    private int mIFrameInterval;

    private boolean mSupportCBR;
    private int mProfile = -1;
    private int mLevel = -1;


    private long mProcessedFrame = 0;

    public VideoEncoderCore(AndroidMuxer muxer, EncoderConfig config, MediaEncoderCoreCallback callback) {
        super(muxer, callback);

        mFrameRate = config.getVideoFrameRate();
        mBitRate = config.getVideoBitrate();
        mIFrameInterval = config.getVideoIFrame();
        mWidth = config.getVideoWidth();
        mHeight = config.getVideoHeight();
        // Odd dimensions are rounded down to even. For example, 1081x721 becomes 1080x720.
        if ((mWidth & 1) == 1) {
            mWidth -= 1;
        }
        if ((mHeight & 1) == 1) {
            mHeight -= 1;
        }

        mSupportCBR = config.getSupportCBR();
        mProfile = config.getProfile();
        mLevel = config.getLevel();

        prepareEncoder();

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void prepareEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        // The frame rate is truncated to an int, so 29.97 is configured as 29.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);

        String videoParam = " Width=" + mWidth + "  Height=" + mHeight + " BitRate=" + mBitRate + "=" + mBitRate / 1000.0 + "(kb/s) ";
        if (mSupportCBR) {
            videoParam += " CBR:" + (mSupportCBR ? "Yes" : "No") + " ";
            // CBR mode is always paired with complexity 2.
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            format.setInteger(MediaFormat.KEY_COMPLEXITY, 2);
        }
        // Profile and level are set only when positive. The default of -1 leaves the choice to the
        // encoder.
        if (mProfile > 0) {
            videoParam += String.format(" Profile:%d", mProfile);
            format.setInteger(MediaFormat.KEY_PROFILE, mProfile);
        }
        if (mLevel > 0) {
            videoParam += String.format(" Level:%d", mLevel);
            format.setInteger(MediaFormat.KEY_LEVEL, mLevel);
        }

        Log.i(TAG, "DEV-DEBUG ==> video. configure format:" + videoParam + "  . Encoder out format:" + format);
        try {
            mEncoder = MediaCodec.createEncoderByType("video/avc");
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure() and before start(). All
            // failures propagate to the caller.
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();
        } catch (IOException ex) {
            Log.e(TAG, "createEncoderByType error: " + ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }


    @Override
    protected boolean isSurfaceInput() {
        return true;
    }

    @Override
    protected void notifyEncode() {
        // This only marks the encoder as recording. Frames already reach it through the input
        // surface.
        if (!mRecording) {
            mRecording = true;
        }
    }

    /**
     * Extracts all pending data from the encoder.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     */
    public void drainEncoder(boolean endOfStream) {
        // EOS is signalled through the input surface. An IllegalStateException is logged and the
        // drain loop still runs.
        if (endOfStream && isSurfaceInput()) {
            Log.d(TAG, "DEV-DEBUG ==> sending EOS to encoder. all GotFrames=" + mProcessedFrame);
            //signalEndOfInputStream编码完成
            try {
                mEncoder.signalEndOfInputStream();
            } catch (IllegalStateException e) {
                Log.e(TAG, String.format("signalEndOfInputStream exception: %s", StringUtils.exception2String(e)));
            }
        }
        while (true) {
            // Each dequeue waits up to 10,000 us, which is 10 ms.
            int outputIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000L);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    Log.d(TAG, "encode INFO_TRY_AGAIN_LATER");
                    break;      // out of while
                } else {
                    Log.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (outputIndex >= 0) {
                ByteBuffer encodedData = mEncoder.getOutputBuffer(outputIndex);

                // A buffer with the CODEC_CONFIG flag set is dropped here. The muxer
                // gets that data from the output format instead.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size > 0) {
                    byte[] data = new byte[mBufferInfo.size];
                    encodedData.get(data);

                    ((Buffer) encodedData).position(mBufferInfo.offset);
                    ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);

                    if (isSurfaceInput()) {
                        Log.d(TAG, "video writeSampleData presentationTimeUs=" + mBufferInfo.presentationTimeUs);
                        mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);

                    }
                }
                // Every dequeued buffer is returned to the codec, written or not, or the encoder
                // would run out of output buffers.
                mEncoder.releaseOutputBuffer(outputIndex, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.i(TAG, "reached end of stream unexpectedly");
                    } else {
                        Log.d(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }


}

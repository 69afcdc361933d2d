/*
 * onCreate stores the pid and a first heartbeat, then starts a HandlerThread whose Handler backs
 * the Messenger that onBind hands out. Messages are handled on that thread one at a time, so a
 * merge runs to completion before the next ping or stop request is read. merge picks one track
 * from each input, adds both to an MP4 muxer, and copies all video samples, then all audio
 * samples, through one shared buffer.
 */
package com.syrenor.spn.download.merge;

import android.app.Service;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.nio.ByteBuffer;

import us.zaltemex.common.utils.MMKVUtils;

/**
 * The merge service, run in its own process (bound by MergeFacade). It muxes the video track of
 * one file and the audio track of another into a new MP4 with the platform's MediaExtractor and
 * MediaMuxer. Messages: 4 = are you there (answers binding_msg "OK"), 2 = merge the
 * MergeParamItem in data/merge (answers data with the item and merge_msg "OK" or "FAILED"),
 * 1 = stop. It keeps its pid, a heartbeat and the merge state in MMKV for MergeFacade.
 */
public class MediaMergeService extends Service {
    private HandlerThread mThread;
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The pid is written first, before any message can arrive.
        MMKVUtils.putInt("key_merge_remote_pid", Process.myPid());
        beat();
        mThread = new HandlerThread("merge_remote");
        mThread.start();
        mMessenger = new Messenger(new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mThread.quitSafely();
        super.onDestroy();
    }

    private void beat() {
        MMKVUtils.putLong("remote_connect_heart_beat", System.currentTimeMillis());
    }

    private void onMessage(Message msg) {
        // Every message, including one with an unknown what, refreshes the heartbeat before it is
        // handled.
        beat();
        Message reply;
        switch (msg.what) {
            case 4:
                reply = Message.obtain(null, 4);
                reply.getData().putString("binding_msg", "OK");
                break;
            case 2:
                // The item sits in a bundle nested inside the message's data. That nested bundle
                // needs the app's class loader before MergeParamItem can be unparcelled, and the
                // request must carry it.
                Bundle data = msg.getData().getParcelable("data");
                data.setClassLoader(MergeParamItem.class.getClassLoader());
                MergeParamItem item = data.getParcelable("merge");
                // START is written before the merge and replaced by OK or FAILED after it, so a
                // reader of this key during a merge sees START.
                MMKVUtils.putString("remote_merge_request_", "START");
                item.result = merge(item.videoPath, item.audioPath, item.outPath);
                MMKVUtils.putString("remote_merge_request_", item.result ? "OK" : "FAILED");
                beat();
                Bundle out = new Bundle();
                out.putParcelable("merge", item);
                out.putString("merge_msg", item.result ? "OK" : "FAILED");
                reply = Message.obtain(null, 2);
                reply.getData().putParcelable("data", out);
                break;
            case 1:
                // Stop ends the service and then kills its own process; no reply is sent.
                stopSelf();
                Process.killProcess(Process.myPid());
                return;
            default:
                return;
        }
        try {
            if (msg.replyTo != null) {
                msg.replyTo.send(reply);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Writes the first video track of videoPath and the first audio track of audioPath to outPath. */
    static boolean merge(String videoPath, String audioPath, String outPath) {
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            video.setDataSource(videoPath);
            audio.setDataSource(audioPath);
            int videoTrack = selectTrack(video, "video/");
            int audioTrack = selectTrack(audio, "audio/");
            // Both tracks are required; when either is missing the method returns before outPath
            // is touched, so a file already there is kept.
            if (videoTrack < 0 || audioTrack < 0) {
                return false;
            }
            // An older file at outPath is removed first; whether the delete succeeded is not
            // checked.
            new File(outPath).delete();
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outVideo = muxer.addTrack(video.getTrackFormat(videoTrack));
            int outAudio = muxer.addTrack(audio.getTrackFormat(audioTrack));
            muxer.start();
            // This flag lets the finally block call stop only on a started muxer, since stop on an
            // unstarted muxer throws.
            started = true;
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            copy(video, muxer, outVideo, buffer);
            copy(audio, muxer, outAudio, buffer);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Errors from stop or release are only logged and leave the return value already
            // chosen; the extractors are released in every case.
            try {
                if (muxer != null) {
                    if (started) muxer.stop();
                    muxer.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            video.release();
            audio.release();
        }
    }

    /**
     * Returns the index of the first track whose MIME starts with the prefix ("video/avc" matches
     * "video/"), or -1 when none matches. The track is also selected so that reads return only its
     * samples.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    private static void copy(MediaExtractor extractor, MediaMuxer muxer, int track, ByteBuffer buffer) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            // The offset is 0 because readSampleData fills the cleared buffer from its start; time
            // and flags come from the current sample.
            info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}

package com.google.android.exoplayer3.composite.encoder;

import android.opengl.EGLContext;

/** What the clip is encoded with: video size, rate and codec profile, audio format, the output file. */
public class EncoderConfig {
    private int videoWidth;
    private int videoHeight;
    private int videoFrameRate = 30;
    private int videoBitrate;
    private int videoIFrame = 1;
    private int audioBitrate = 128000;
    private int audioSampleRate = 44100;
    private int audioChannelsNum = 2;
    private String outputFile;
    private boolean supportCBR;
    private int profile;
    private int level;
    private boolean haveA = true;
    private boolean haveV = true;
    private EGLContext sharedContext;

    public int getVideoWidth() { return videoWidth; }
    public void setVideoWidth(int videoWidth) { this.videoWidth = videoWidth; }
    public int getVideoHeight() { return videoHeight; }
    public void setVideoHeight(int videoHeight) { this.videoHeight = videoHeight; }
    public int getVideoFrameRate() { return videoFrameRate; }
    public void setVideoFrameRate(int videoFrameRate) { this.videoFrameRate = videoFrameRate; }
    public int getVideoBitrate() { return videoBitrate; }
    public void setVideoBitrate(int videoBitrate) { this.videoBitrate = videoBitrate; }
    public int getVideoIFrame() { return videoIFrame; }
    public void setVideoIFrame(int videoIFrame) { this.videoIFrame = videoIFrame; }
    public int getAudioBitrate() { return audioBitrate; }
    public void setAudioBitrate(int audioBitrate) { this.audioBitrate = audioBitrate; }
    public int getAudioSampleRate() { return audioSampleRate; }
    public void setAudioSampleRate(int audioSampleRate) { this.audioSampleRate = audioSampleRate; }
    public int getNumAudioChannels() { return audioChannelsNum; }
    public void setAudioChannelsNum(int audioChannelsNum) { this.audioChannelsNum = audioChannelsNum; }
    public String getOutputFile() { return outputFile; }
    public void setOutputFile(String outputFile) { this.outputFile = outputFile; }
    public boolean getSupportCBR() { return supportCBR; }
    public void setSupportCBR(boolean supportCBR) { this.supportCBR = supportCBR; }
    public int getProfile() { return profile; }
    public void setProfile(int profile) { this.profile = profile; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public boolean getHaveA() { return haveA; }
    public boolean getHaveV() { return haveV; }
    public void setHaveAV(boolean haveA, boolean haveV) { this.haveA = haveA; this.haveV = haveV; }
    public EGLContext getSharedContext() { return sharedContext; }
    public void setSharedContext(EGLContext sharedContext) { this.sharedContext = sharedContext; }
}

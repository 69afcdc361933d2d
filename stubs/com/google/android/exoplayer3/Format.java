// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): what is known of a media track.
package com.google.android.exoplayer3;

public final class Format {
    /** A field whose value is not known. */
    public static final int NO_VALUE = -1;

    public final String id;
    public final String sampleMimeType;
    public final int selectionFlags;
    public final String language;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int rotationDegrees;
    public final int channelCount;
    public final int sampleRate;

    public Format(String id, String sampleMimeType, int selectionFlags, String language, int bitrate, int width,
                  int height, float frameRate, int rotationDegrees, int channelCount, int sampleRate) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.selectionFlags = selectionFlags;
        this.language = language;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.rotationDegrees = rotationDegrees;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }

    /** The format of a text (subtitle) track. */
    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags, String language) {
        return new Format(id, sampleMimeType, selectionFlags, language, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE,
                0, NO_VALUE, NO_VALUE);
    }

    @Override
    public String toString() {
        // Lists fewer fields than ExoPlayer 2's Format.toString, which also includes the container
        // MIME type and the language.
        return "Format(" + id + ", " + sampleMimeType + ", " + bitrate + ", [" + width + ", " + height + ", "
                + frameRate + "], [" + channelCount + ", " + sampleRate + "])";
    }
}

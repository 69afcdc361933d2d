package com.google.android.exoplayer3.composite;

/**
 * The full-screen quad the renderers draw as a triangle strip (bottom-left, bottom-right,
 * top-left, top-right): positions (x, y, z) and the texture coordinates that go with them.
 */
public final class RenderUtil {
    public static final float[] POSITION = {
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f};

    public static final float[] TEXCOORD = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f};

    private RenderUtil() {
    }
}

/*
 * Blends a watermark bitmap over each frame at one of four corners. setOverlayFile stores the
 * bitmap and raises rebuildOverlay. The next doBind, which runs inside draw, uploads the bitmap to
 * a texture through initOverlay and recycles it. doBind then turns the layout, margins and scales
 * into a texture-space offset and scale for the fragment shader. The shader samples the watermark
 * only inside that rectangle and composites it as video*(1 - alpha) + overlay. overlayScaleY is
 * derived from overlayScaleX so the watermark keeps its aspect ratio on the frame.
 */
package com.google.android.exoplayer3.composite.render.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.google.android.exoplayer3.util.GlUtil;
import com.google.android.exoplayer3.util.GlUtil.Attribute;
import com.google.android.exoplayer3.util.GlUtil.Uniform;
import com.google.android.exoplayer3.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class OverlayFilter extends BaseFilter {
    protected final String TAG = getClass().getSimpleName();

    // overlay parameters
    private OverlayLayout overlayLayout = OverlayLayout.LEFT_TOP;
    /**
     * Recycled right after it is uploaded; only setOverlayFile replaces it.
     */
    private Bitmap watermark;       // link to watermark bitmap
    private int overlayWidth = 0;   // overlay bitmap width in buffer
    private int overlayHeight = 0;  // overlay bitmap height in buffer
    /**
     * How many times the watermark fits across the frame width in texture space; a scale of 5
     * makes it span one fifth of the width.
     */
    private float overlayScaleX = 1f;  // overlay scale X
    private float overlayScaleY = 1f;  // overlay scale Y

    /**
     * Margins in texture coordinates; 0.012 places the watermark 1.2% of the width or height in
     * from the frame edge.
     */
    private float marginX = 0.012f;
    private float marginY = 0.012f;

    private final int[] overlayTextures = new int[1]; //  textures id for overlay
    /**
     * Set by setOverlayFile and cleared by doBind through compareAndSet, so each new bitmap causes
     * at most one upload.
     */
    private AtomicBoolean rebuildOverlay = new AtomicBoolean(false);

    public OverlayFilter(Context context) {
        super(context);
    }

    /**
     * A null or already recycled bitmap is ignored, which keeps the previous watermark and enabled
     * state; a valid one also re-enables the filter.
     */
    public void setOverlayFile(Bitmap bitmap, float scaleX){
        if(bitmap != null && !bitmap.isRecycled()){
            watermark = bitmap;
            overlayScaleX = scaleX;
            rebuildOverlay.set(true);
            setEnable(true);
        }
    }


    public void setOverlayLayout(OverlayLayout overlayLayout){
        this.overlayLayout = overlayLayout;
    }

    @Override
    public void setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
        // Re-calculate overlay scale value on new size
        if (overlayWidth > 0 || overlayHeight > 0) {
            // For a 1280x720 frame (ratio 1.778), a 200x100 watermark (ratio 2) and scaleX 5:
            // scaleY = 5*2/1.778 = 5.625, so the watermark covers 256 by 128 pixels and keeps its
            // 2:1 shape.
            final float frameRatio = (float) this.width / (float) this.height;
            final float watermarkRatio = (float) overlayWidth / (float) overlayHeight;
            overlayScaleY = (overlayScaleX * watermarkRatio) / frameRatio;
        }

    }

    @Override
    public void setAnimationRatio(float percent) {
        this.animationRatio = percent;
    }

    @Override
    protected void doBind(int texId) {

        // The upload happens inside draw, where GL calls are issued; compareAndSet clears the flag
        // at the same moment, so the rebuild runs once.
        if (rebuildOverlay.compareAndSet(true, false)) {
            initOverlay();
        }
        // surlx and surly are the watermark's size as a fraction of the frame (1/scale). Right and
        // bottom layouts subtract that size and the margin from 1 to anchor the far corner; for
        // RIGHT_TOP with scaleX 5, offsetx = 1 - 0.2 - 0.012 = 0.788.
        float surlx = 1.0f ;
        float surly = 1.0f;
        float offsetx = marginX;
        float offsety = marginY;
        switch (overlayLayout){
            case RIGHT_TOP:{
                surlx = 1.0f / overlayScaleX;
                offsetx = 1.0f - surlx - marginX;
                offsety = marginY;
                break;
            }
            case RIGHT_BOTTOM:{
                surlx = 1.0f / overlayScaleX;
                offsetx = 1.0f - surlx - marginX;
                surly = 1.0f/overlayScaleY;
                offsety = 1.0f - surly - marginY;
                break;
            }
            case LEFT_BOTTOM:{
                surlx = 1.0f/overlayScaleX;
                offsetx = marginX;
                surly = 1.0f/overlayScaleY;
                offsety = 1.0f - surly - marginY;
                break;
            }
            case LEFT_TOP:
            default:{
                surlx = 1.0f/overlayScaleX;
                offsetx = marginX;
                surly = 1.0f/overlayScaleY;
                offsety = marginY;
                break;
            }
        }
        // Logs on every frame that this filter draws.
        Log.i(TAG, String.format("COMPOSE-DEBUG marginX:%f marginY:%f overlayScaleX:%f overlayScaleY:%f",
                offsetx, offsety, overlayScaleX, overlayScaleY));
        Attribute[] attrs = attributes;
        Uniform[] unifs = uniforms;

        for(Uniform uniform: unifs){
            final String name = uniform.name;

            switch (name) {
                case "tex_sampler_0": {
                    uniform.setSamplerTexId(texId, 0 );
                    break;
                }
                // The watermark uses texture unit 1 so it does not share unit 0 with the frame;
                // the id stays 0 until the first upload.
                case "tex_sampler_1": {
                    uniform.setSamplerTexId(overlayTextures[0], 1);
                    break;
                }
                case "scaleX": {
                    uniform.setFloat(overlayScaleX);
                    break;
                }
                case "scaleY": {
                    uniform.setFloat(overlayScaleY);
                    break;
                }
                // Mirrors isEnable; at 0 the shader outputs the frame unchanged.
                case "showLogo": {
                    uniform.setFloat(isEnable() ? 1.0f : 0.0f);
                    break;
                }
                case "marginX": {
                    uniform.setFloat(offsetx);
                    break;
                }
                case "marginY": {
                    uniform.setFloat(offsety);
                    break;
                }
            }
        }

        for (Attribute attr : attrs){
            attr.bind();
        }

        for (Uniform unf : unifs){
            unf.bind();
        }
    }

    @Override
    protected void doCreateProgram() {
        // Negates y like the other filters, so both samplers read with the same orientation.
        String VS = "attribute vec4 a_position;\n" +
                "attribute vec3 a_texcoord;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                " gl_Position = vec4(a_position.x, -1.0*a_position.y, a_position.z, a_position.w);\n" +
                " v_texcoord = vec2(a_texcoord.x, a_texcoord.y);\n" +
                "}\n";
        // Maps each frame coordinate into watermark space by subtracting the offset and
        // multiplying by the scale; outside [0,1) the overlay stays transparent. With scale 5 and
        // offset 0.012, v_texcoord.x = 0.112 gives c_logo.x = 0.5, the middle column of the
        // watermark.
        String FS = "precision mediump float;\n" +
                "// Texture containing corp output.\n" +
                "uniform sampler2D tex_sampler_0;\n" +
                "// Texture containing the overlap bitmap.\n" +
                "uniform sampler2D tex_sampler_1;\n" +
                "// Horizontal scaling factor for the overlap bitmap.\n" +
                "uniform float scaleX;\n" +
                "// Vertical scaling factory for the overlap bitmap.\n" +
                "uniform float scaleY;\n" +
                "uniform float marginX;\n"+
                "uniform float marginY;\n"+
                "uniform float showLogo;\n"+
                "varying vec2 v_texcoord;\n" +
                "\n" +
                "void main() {\n" +
                "   vec4 videoColor = texture2D(tex_sampler_0, v_texcoord);\n" +
                "   if(showLogo > 0.0){\n" +
                "      vec2 offset = vec2(marginX,marginY);\n" +
                "      vec2 c_logo = vec2(v_texcoord - offset) * vec2(scaleX,scaleY);\n" +
                "      vec4 overlayColor = vec4(0.0);\n" +
                "      if(c_logo.x >= 0.0 && c_logo.y >= 0.0 && c_logo.x < 1.0 && c_logo.y < 1.0){\n" +
                "        overlayColor = texture2D(tex_sampler_1, c_logo);\n" +
                "      }\n" +
                "      gl_FragColor = vec4(videoColor.rgb*(1.0 - overlayColor.a) + overlayColor.rgb, videoColor.a);\n" +
                "   } else {\n" +
                "      gl_FragColor = videoColor;\n" +
                "   }\n" +
                "}\n";

        createProgram(VS, FS);
    }

    /**
     * Deletes any earlier overlay texture first, so repeated setOverlayFile calls do not pile up
     * textures. The overlay size is kept in fields so setWidthAndHeight can still recompute
     * overlayScaleY after the bitmap is recycled.
     */
    private void initOverlay() {
        releaseOverlay();
        final Bitmap bitmap = watermark;
        if (bitmap != null) {
            overlayWidth = bitmap.getWidth();
            overlayHeight = bitmap.getHeight();
            if (width != 0 || height != 0) {
                final float frameRatio = (float) width / (float) height;
                final float watermarkRatio = (float) overlayWidth / (float) overlayHeight;
                overlayScaleY = (overlayScaleX * watermarkRatio) / frameRatio;
            }
            overlayTextures[0] = GlUtil.createTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GlUtil.checkGlError2("texImage2D");
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            GlUtil.checkGlError2("texSubImage2D");

            // After this, the GPU texture holds the only copy of the pixels, so a caller cannot
            // reuse the bitmap it passed in.
            bitmap.recycle();
        }
    }

    @Override
    public void release() {
        // Deletes both the shader program and the overlay texture.
        super.release();
        releaseOverlay();
    }

    /**
     * Zeroing the id makes a repeated call do nothing, which lets initOverlay call this without
     * checking first.
     */
    private void releaseOverlay() {
        if (overlayTextures[0] != 0) {
            GLES20.glDeleteTextures(1, overlayTextures, 0);
            overlayTextures[0] = 0;
        }
    }
    /**
     * Corner the watermark is anchored to; LEFT_TOP is the default and also the fallback in
     * doBind.
     */
    public enum OverlayLayout {
        LEFT_TOP(),RIGHT_TOP(),RIGHT_BOTTOM(),LEFT_BOTTOM(),
    }
}

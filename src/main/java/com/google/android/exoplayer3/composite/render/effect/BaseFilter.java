/*
 * Applies a single-pass GL effect by drawing a four-vertex triangle strip over an input texture.
 * The first draw call compiles the program through the subclass's doCreateProgram, which calls
 * createProgram to compile the shaders and attach the shared position and texcoord buffers. Each
 * draw then activates the program, lets doBind set the uniforms and bind the attributes, draws the
 * strip, and unbinds the 2D texture. Subclasses read the shared width, height, animationRatio and
 * viewRot fields into their uniforms, and draw needs a current GL context on the calling thread.
 */
package com.google.android.exoplayer3.composite.render.effect;

import android.content.Context;
import android.opengl.GLES20;

import com.google.android.exoplayer3.composite.RenderUtil;
import com.google.android.exoplayer3.util.GlUtil;
import com.google.android.exoplayer3.util.GlUtil.Attribute;
import com.google.android.exoplayer3.util.GlUtil.Uniform;

public abstract class BaseFilter {
    protected int program = 0;
    protected Uniform[] uniforms;
    protected Attribute[] attributes;
    private Context context;
    protected boolean initialize = false;
    private boolean enableEffect = true;

    /**
     * Default frame size used until setWidthAndHeight is called.
     */
    protected int width = 1280;
    protected int height = 720;

    protected float animationRatio = 0;
    /**
     * Sent to the shaders as view_rot, which scale the sweep coordinate by width/height only when
     * it is positive, so the default -1 keeps the plain horizontal coordinate.
     */
    protected float viewRot = -1.0f;

    public BaseFilter(final Context context){
        this.context = context;
    }


    /**
     * Attributes named a_position get RenderUtil.POSITION with 3 components, and a_texcoord gets
     * RenderUtil.TEXCOORD with 2; any other attribute gets no buffer here.
     */
    protected void createProgram(final String vertexShader, final String fragmentShader){
        program           = GlUtil.compileProgram(vertexShader, fragmentShader);
        Attribute[] attrs = GlUtil.getAttributes(program);
        Uniform[] unifs   = GlUtil.getUniforms(program);

        for (Attribute attr : attrs){
            if (attr.name.equals("a_position")) {
                attr.setBuffer(RenderUtil.POSITION, 3);
            } else if (attr.name.equals("a_texcoord")) {
                attr.setBuffer(RenderUtil.TEXCOORD, 2);
            }
        }
        attributes = attrs;
        uniforms   = unifs;
    }

    protected void release(){
        if(program != 0){
            GLES20.glDeleteProgram(program);
        }
    }

    protected void draw(final int texId){
        // Compiles once, on the first draw; the initialize flag stops later frames from compiling
        // again.
        if (!initialize) {
            doCreateProgram();
            initialize = true;
        }
        GLES20.glUseProgram(program);
        GlUtil.checkGlError2("glUseProgram");

        doBind(texId);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError2("glDrawArrays");

        // Clears the texture binding after the draw so the input texture does not stay bound for
        // later GL work.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }

    protected abstract void doCreateProgram();

    protected abstract void doBind(int texId);


    public abstract void setWidthAndHeight(int width, int height);

    public abstract void setAnimationRatio(float percent);

    /**
     * Disabling also resets animationRatio to 0, so a re-enabled filter shows no effect until
     * setAnimationRatio is called again.
     */
    public void setEnable(final boolean enable){
        enableEffect = enable;
        if(!enableEffect){
            // 禁用默认设置初始值0
            animationRatio = 0;
        }
    }

    public boolean isEnable(){
        return enableEffect;
    }


}

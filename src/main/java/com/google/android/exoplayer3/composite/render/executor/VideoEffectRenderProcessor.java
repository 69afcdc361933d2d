/*
 * Runs each incoming video frame through an OpenGL ES pipeline. The external OES texture is drawn,
 * with its transform matrix and an optional crop, into an offscreen framebuffer sized to the
 * output, and the filter chain then processes the result. The final texture may be read back as a
 * thumbnail, handed to a compose executor, and drawn either to the current surface or, for offline
 * use, to a separate EGL window surface. setSurfaceSize derives the sizes and calls initialize to
 * build programs and the framebuffer, draw is the per-frame entry, and release frees everything.
 * The outTextureId field carries the texture from stage to stage, and every GL call expects the
 * drawing thread's context to be current.
 */
package com.google.android.exoplayer3.composite.render.executor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.google.android.exoplayer3.composite.RenderUtil;
import com.google.android.exoplayer3.composite.WorkMode;
import com.google.android.exoplayer3.composite.encoder.ComposeVideoProcessor;
import com.google.android.exoplayer3.composite.render.effect.BaseFilter;
import com.google.android.exoplayer3.composite.render.effect.EffectChain;
import com.google.android.exoplayer3.composite.render.gles.EglCore;
import com.google.android.exoplayer3.composite.render.gles.WindowSurface;
import com.google.android.exoplayer3.util.Assertions;
import com.google.android.exoplayer3.util.GlUtil;
import com.google.android.exoplayer3.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEffectRenderProcessor implements ComposeVideoProcessor, VideoProcessor {
  // Samples the external (OES) input texture with the texture transform matrix applied.
  private static final String VERTEX_SHADER =
      "uniform mat4 u_texmatrix;\nattribute vec4 a_position;\nattribute vec3 a_texcoord;\nvarying vec2 v_texcoord;\nvoid main() {\n gl_Position = a_position;\n v_texcoord = (u_texmatrix * vec4(a_texcoord,1.0)).xy;\n}\n";
  private static final String FRAGMENT_EXT_SHADER =
      "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES tex_sampler_0;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_FragColor = texture2D(tex_sampler_0, v_texcoord);\n}\n";
  private static final String VERTEX_SHADER_SIMPLY =
      "attribute vec4 a_position;\nattribute vec3 a_texcoord;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_Position = a_position;\n  v_texcoord = vec2(a_texcoord.x, a_texcoord.y);\n}\n";
  // Same as VERTEX_SHADER_SIMPLY but flips the texture vertically.
  private static final String VERTEX_SHADER_FLIP_Y =
      "attribute vec4 a_position;\nattribute vec3 a_texcoord;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_Position = a_position;\n  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n}\n";
  private static final String FRAGMENT_SHADER_SIMPLY =
      "precision mediump float;\nuniform sampler2D tex_sampler_0;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_FragColor = texture2D(tex_sampler_0, v_texcoord);\n}\n";

  protected final String TAG = getClass().getSimpleName();
  private final Context context;

  /**
   * Holds the texture at the current pipeline stage: the OES input, then the FBO texture after
   * renderToFBO, then the filter chain's result.
   */
  private int outTextureId = 0;
  private int fboProgram = 0;
  private int outProgram = 0;
  private VideoRenderExecutor videoRenderExecutor = null;
  private ThumbnailGetInf thumbnailGetInf = null;

  /**
   * Input size rounded down to even in setSurfaceSize, so a 1081-pixel width becomes 1080.
   */
  private int inputWidth = 0;
  private int inputHeight = 0;
  /**
   * Size of the cropped frame, computed by doCrop; it sizes the FBO, the filter chain and the
   * default thumbnail shape.
   */
  private int outputWidth = 0;
  private int outputHeight = 0;
  /**
   * Size of the offline output surface, used as the viewport in renderToSurface.
   */
  private int viewWidth = 0;
  private int viewHeight = 0;
  /**
   * A value of -1 or 0 makes createScreenShotFbo derive a 640-pixel-high size from the output
   * aspect ratio.
   */
  private int screenShotWidth = 0;
  private int screenShotHeight = 0;
  private boolean composing = false;
  /**
   * Starts true, so outside composing a thumbnail is attempted on every drawn frame whenever a
   * thumbnail receiver is set.
   */
  private boolean isRequestPic = true;

  private long composeFrom = -1;
  private long composeEnd = -1;
  private boolean saveFrame = false;
  private WorkMode mode = WorkMode.DEFAULT;
  private Surface outSurface = null;

  private EglCore eglCore = null;
  private WindowSurface outputWindowSurface = null;
  private ViewType viewType;
  private Bitmap.Config thumbConfig = Bitmap.Config.RGB_565;

  // fbo
  private final int[] fboTextures;
  private final int[] frameBufferObjects;
  /**
   * Set by doCrop once initialized and cleared with compareAndSet at the start of draw, so the FBO
   * is rebuilt at most once per request, on the drawing path.
   */
  private AtomicBoolean rebuildFbo;
  private EffectChain effectChain;
  private GlUtil.Attribute[] fboAttributes;
  private GlUtil.Uniform[] fboUniforms;

  // screen
  private GlUtil.Attribute[] outAttributes;
  private GlUtil.Uniform[] outUniforms;


  // screen shot
  private final int[] screenShotTextures;
  /**
   * Zero means no screenshot framebuffer exists yet; Screenshot creates it lazily and
   * releaseScreenShader resets it to zero.
   */
  private final int[] screenShotFbo;
  private int screenShotProgram;
  private GlUtil.Attribute[] screenShotAttributes;
  private GlUtil.Uniform[] screenShotUniforms;
  /**
   * Reused readback buffer of screenShotWidth × screenShotHeight × 4 bytes; it is set to null
   * whenever the screenshot size may change, so it is reallocated at the new size.
   */
  private ByteBuffer thumbBuf = null;

  private boolean initialize = false;
  private long frameNum;
  private VideoProcessorListener videoProcessorListener = null;

  private int thumbWidth;
  private int thumbHeight;
  /**
   * Passed back unchanged with each thumbnail callback so the receiver can match the bitmap to its
   * request.
   */
  private int targetThumbTimestamp;

  /**
   * Crop in normalized texture coordinates; when null, doCrop keeps the full frame.
   */
  private RectF rectCrop;

  /**
   * The GL objects are only placeholders here; no GL call is made until sizes arrive through
   * setSurfaceSize.
   */
  public VideoEffectRenderProcessor(Context context,ViewType viewType) {
    this.context = context.getApplicationContext();
    this.viewType = viewType;
    this.fboTextures = new int[1];
    this.frameBufferObjects = new int[1];
    rebuildFbo = new AtomicBoolean(false);
    this.effectChain = new EffectChain();
    this.screenShotTextures = new int[1];
    this.screenShotFbo = new int[1];
    this.frameNum = 0;
  }

  public void setSurface(Surface surface) {
    Log.d(TAG, "TOM-DEBUG setSurface " + surface);
    this.outSurface = surface;
  }

  /**
   * Builds the offline EGL output on the first call only, wrapping whatever outSurface holds at
   * that moment, so setSurface is expected to run first.
   */
  public void setOutputSurfaceSize(int width, int height) {
    Log.d(TAG,String.format("TOM-DEBUG setOutputSurfaceSize w:%d, h:%d", width, height));
    this.viewWidth = width;
    this.viewHeight = height;

    if(eglCore == null) {
      initOutEGL();
    }
  }

  /**
   * Effect calls lock on the chain so that edits cannot interleave with processAllFilter in draw;
   * the filter receives the current output size, which is 0×0 before initialization.
   */
  public void addEffect(BaseFilter filter) {
    synchronized (effectChain) {
      if(effectChain != null) {
        effectChain.addFilter(filter,outputWidth,outputHeight);
      }
    }
  }

  public void removeEffect(BaseFilter filter) {
    synchronized (effectChain) {
      if(effectChain != null) {
        effectChain.removeFilter(filter);
      }
    }
  }

  public void setEffectEnable(boolean enable) {
    synchronized (effectChain) {
      if(effectChain != null) {
        effectChain.setEffectsEnable(enable);
      }
    }
  }

  public void setAnimationRatio(float ratio) {
    synchronized (effectChain) {
      if(effectChain != null) {
        effectChain.setEffectAnimationRatio(ratio);
      }
    }
  }

  /**
   * Returns -1 only when there is no chain.
   */
  public int getEffectLength() {
    synchronized (effectChain) {
      if(effectChain != null) {
        return effectChain.getEffectLength();
      }
      return -1;
    }
  }

  /**
   * Does nothing until both input dimensions are positive.
   */
  public void initialize() {
    if (inputWidth > 0 && inputHeight > 0) {
      // Runs doCrop first, so outputWidth and outputHeight are known before createFBO sizes its
      // texture from them.
      initFBOShader();
      if(viewType != ViewType.OFFLINE_VIEW){
        initOutShader();
      }
      createFBO();
      // Drops any screenshot framebuffer so the next thumbnail recreates it at a size matching the
      // new output.
      releaseScreenShader();
      initialize = true;
    }
  }

  /**
   * Each call recomputes sizes and rebuilds the programs and the FBO through initialize.
   */
  @Override
  public void setSurfaceSize(int width, int height) {
    Log.i(TAG, String.format("TOM-DEBUG setSurfaceSize w:%d,h:%d",width,height));
    this.inputWidth = width - width % 2;
    this.inputHeight = height - height % 2;
    initialize();
  }

  /**
   * The order is fixed: OES input to FBO, filter chain, optional thumbnail, compose hand-off, then
   * display. Each stage reads the texture that the previous stage left in outTextureId.
   */
  @Override
  public void draw(int surfaceTextureId, long timestamp, float[] texMatrix) {
    this.outTextureId = surfaceTextureId;
    // A pending crop change resizes the FBO before it is drawn into, so a frame is never rendered
    // into a texture of the old size.
    if (rebuildFbo.compareAndSet(true, false)) {
      releaseFBO();
      createFBO();
    }
    renderToFBO(outTextureId, timestamp, texMatrix);
    synchronized (effectChain){
      if(effectChain != null) {
        // Reads the field, which renderToFBO has just replaced with the FBO texture, so the filter
        // chain receives the cropped frame and not the OES input.
        outTextureId = effectChain.processAllFilter(outTextureId);
      }
    }

    // Outside composing, a thumbnail is taken for each frame; while composing, only the first
    // frame is captured, and it is saved as a JPEG.
    if((isRequestPic && !composing) || (composing && isFirstComposeFrame)) {
      Screenshot(timestamp);
    }

    // Only COMPOSE mode with an active compose passes the processed texture and its timestamp on
    // for encoding.
    if(mode == WorkMode.COMPOSE && composing) {
      if (this.videoRenderExecutor != null) {
        videoRenderExecutor.frameAvailable(outTextureId, timestamp);
      }
    }

    // A zero outProgram means no display program exists; in offline mode that program is only
    // built once the EGL output is created in setOutputSurfaceSize.
    if (outProgram != 0) {
      if(viewType != ViewType.OFFLINE_VIEW){
        // The view path and the offline path are both handed the processed texture.
        renderToView(outTextureId, timestamp);
      }else {
        renderToSurface(outTextureId, timestamp);
      }
    }
  }

  /**
   * GL objects are deleted in the current context, so this has to run on the thread that owns it;
   * outSurface is released here as well.
   */
  @Override
  public void release() {
    Log.d(TAG, "RELEASE-DEBUG VideoEffectRenderProcessor.");
    if(effectChain != null) {
      effectChain.clearAllFilter();
    }
    releaseFBO();
    releaseOutSurface();
    releaseFBOShader();
    releaseOutShder();
    releaseScreenShader();

    if (outSurface != null) {
      outSurface.release();
      outSurface = null;
    }
    videoRenderExecutor = null;
  }

  @Override
  public void addListener(VideoProcessorListener listener) {
    this.videoProcessorListener = listener;
  }


  /**
   * Positions are bound as 3-component vectors and texture coordinates as 2-component ones;
   * attributes with any other name are left untouched.
   */
  private void updateShaderAttributes(GlUtil.Attribute[] attributes, float[] positions, float[] textureCoordinates) {
    for (GlUtil.Attribute attribute : attributes) {
      if (attribute.name.equals("a_position")) {
        attribute.setBuffer(positions, 3);
      } else if (attribute.name.equals("a_texcoord")) {
        attribute.setBuffer(textureCoordinates, 2);
      }
    }
  }

  /**
   * Deletes and recompiles the OES program on each call, so a new crop yields fresh texture
   * coordinates and a new output size.
   */
  private void initFBOShader() {
    releaseFBOShader();
    float[] textureCoordinates = doCrop(false);

    if (fboProgram == 0) {
      fboProgram = GlUtil.compileProgram(VERTEX_SHADER, FRAGMENT_EXT_SHADER);
      GlUtil.checkGlError2("compileProgram");
      fboAttributes = Assertions.checkNotNull(GlUtil.getAttributes(fboProgram));
      fboUniforms = Assertions.checkNotNull(GlUtil.getUniforms(fboProgram));
    }

    updateShaderAttributes(fboAttributes, RenderUtil.POSITION, textureCoordinates);
  }

  /**
   * Compiled once and kept; it uses the unflipped full-frame coordinates.
   */
  private void initOutShader() {
    if (outProgram != 0) {
      return;
    }
    outProgram = GlUtil.compileProgram(VERTEX_SHADER_SIMPLY, FRAGMENT_SHADER_SIMPLY);
    GlUtil.checkGlError2("compileProgram");

    outAttributes = Assertions.checkNotNull(GlUtil.getAttributes(outProgram));
    outUniforms = Assertions.checkNotNull(GlUtil.getUniforms(outProgram));
    updateShaderAttributes(outAttributes, RenderUtil.POSITION, RenderUtil.TEXCOORD);
  }

  /**
   * The Y flip puts the top row of the image first in glReadPixels output, whose rows otherwise
   * start at the bottom, so the bytes match the Bitmap's top-down row order.
   */
  private void initScreenShotShader(){
    if (screenShotProgram != 0) {
      return;
    }
    screenShotProgram = GlUtil.compileProgram(VERTEX_SHADER_FLIP_Y, FRAGMENT_SHADER_SIMPLY);
    GlUtil.checkGlError2("compileProgram");

    screenShotAttributes = Assertions.checkNotNull(GlUtil.getAttributes(screenShotProgram));
    screenShotUniforms = Assertions.checkNotNull(GlUtil.getUniforms(screenShotProgram));
    updateShaderAttributes(screenShotAttributes, RenderUtil.POSITION, RenderUtil.TEXCOORD);
  }

  /**
   * Deletes the previous FBO first, so calling this again simply resizes it to the current output
   * size.
   */
  private void createFBO() {
    releaseFBO();
    fboTextures[0] = GlUtil.createTexture();
    // Null data only allocates outputWidth × outputHeight RGBA storage for the texture bound to
    // GL_TEXTURE_2D.
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
        outputWidth, outputHeight, 0, GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE, null);
    GlUtil.checkGlError2("glTexImage2D");

    GLES20.glGenFramebuffers(1, frameBufferObjects, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObjects[0]);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_TEXTURE_2D, fboTextures[0],0);
    GlUtil.checkGlError2("glFramebufferTexture2D");

    // An incomplete framebuffer is only logged, and rendering continues regardless.
    if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      Log.e(TAG, "TOM-DEBUG glCheckFramebufferStatus status != GL_FRAMEBUFFER_COMPLETE");
    }
  }

  /**
   * Builds the thumbnail target and its program together, keyed on screenShotFbo[0] being zero.
   */
  private void createScreenShotFbo(){
    if (screenShotFbo[0] == 0) {
      screenShotTextures[0] = GlUtil.createTexture();
      if(screenShotWidth <= 0 || screenShotHeight <= 0) {
        // For example, a 1000×1500 output gives f ≈ 0.667, and 640 × f = 426.7 rounds to 427,
        // which is lowered to the even 426.
        float f = outputWidth * 1.0f / outputHeight;
        screenShotHeight = 640;
        int mw = Math.round(screenShotHeight * f);
        mw -= mw % 2;
        screenShotWidth = mw;
      }

      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
          screenShotWidth, screenShotHeight, 0, GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE, null);
      GlUtil.checkGlError2("glTexImage2D");

      GLES20.glGenFramebuffers(1, screenShotFbo, 0);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, screenShotFbo[0]);
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
          GLES20.GL_TEXTURE_2D, screenShotTextures[0],0);
      GlUtil.checkGlError2("glFramebufferTexture2D");

      if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
        Log.e(TAG, "TOM-DEBUG glCheckFramebufferStatus status != GL_FRAMEBUFFER_COMPLETE");
      }
      initScreenShotShader();
    }
  }


  /**
   * GL ignores names of zero, so this can run before anything exists, as createFBO does.
   */
  private void releaseFBO() {
    GLES20.glDeleteTextures(1, fboTextures, 0);
    GLES20.glDeleteFramebuffers(1, frameBufferObjects, 0);

    fboTextures[0] = 0;
    frameBufferObjects[0] = 0;
  }

  private void releaseFBOShader() {
    if (fboProgram != 0) {
      GLES20.glDeleteProgram(fboProgram);
      fboProgram = 0;
    }
  }

  /**
   * Clears the size and the buffer too, so the next screenshot derives a new size and allocates a
   * matching buffer.
   */
  private void releaseScreenShader(){
    if(screenShotFbo[0] != 0){
      GLES20.glDeleteTextures(1,screenShotTextures,0);
      GLES20.glDeleteFramebuffers(1,screenShotFbo,0);
      GLES20.glDeleteProgram(screenShotProgram);
      screenShotProgram = 0;
      screenShotFbo[0] =0;
      screenShotTextures[0] = 0;
      screenShotWidth = -1;
      screenShotHeight = -1;
      thumbBuf = null;
    }
  }

  private void releaseOutShder() {
    if (outProgram != 0) {
      GLES20.glDeleteProgram(outProgram);
      outProgram = 0;
    }
  }

  public void stopGetPic() {
  }

  /**
   * The blend state enabled here stays enabled after the call returns.
   */
  private void renderToFBO(int surfaceTextureId, long timestamp, float[] texMatrix) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferObjects[0]);
    GlUtil.checkGlError2("glBindFramebuffer");

    GLES20.glUseProgram(fboProgram);
    for (GlUtil.Uniform uniform : fboUniforms) {
      switch (uniform.name) {
        case "u_texmatrix":
          uniform.setTransform(texMatrix);
          break;
        case "tex_sampler_0":
          uniform.setSamplerTexId(surfaceTextureId, 0);
          break;
        default:
          break;
      }
    }
    for (GlUtil.Attribute attribute : fboAttributes) {
      attribute.bind();
    }
    for (GlUtil.Uniform uniform : fboUniforms) {
      uniform.bind();
    }
    // The viewport matches the FBO texture size, so the cropped frame fills it exactly.
    GLES20.glViewport(0, 0, outputWidth, outputHeight);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    // Draw the rect.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GlUtil.checkGlError2("glDrawArrays");

    // Rebinds the default framebuffer so that later drawing, such as renderToView, reaches the
    // surface and not the FBO.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    outTextureId = fboTextures[0];
  }

  /**
   * Draws into whatever framebuffer is bound; draw reaches it after renderToFBO and Screenshot
   * have both rebound framebuffer 0.
   */
  private void renderToView(int surfaceTextureId, long timestamp) {
    GlUtil.Uniform[] uniforms = Assertions.checkNotNull(outUniforms);
    GlUtil.Attribute[] attributes = Assertions.checkNotNull(outAttributes);

    GLES20.glUseProgram(outProgram);
    GlUtil.checkGlError2("glUseProgram");

    for (GlUtil.Uniform uniform : uniforms) {
      switch (uniform.name) {
        case "tex_sampler_0":
          uniform.setSamplerTexId(surfaceTextureId, 0);
          break;
        default:
          break;
      }
    }

    for (GlUtil.Attribute attribute : attributes) {
      attribute.bind();
    }

    for (GlUtil.Uniform uniform : uniforms) {
      uniform.bind();
    }

    // The viewport here is the input size, not viewWidth × viewHeight.
    GLES20.glViewport(0, 0, inputWidth, inputHeight);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    // Draw the rect.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GlUtil.checkGlError2("glDrawArrays");
  }

  /**
   * Draws on a second EGL surface and then puts the caller's EGL state back, so the decoder-side
   * context keeps its surfaces.
   */
  private void renderToSurface(int surfaceTextureId, long timestamp){
    if(outSurface == null) {
      return;
    }

    if(eglCore == null) {
      initOutEGL();
    }

    if(outputWindowSurface != null){
      // The current draw surface, read surface and context are saved before makeCurrent replaces
      // them.
      EGLDisplay display1 =  EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
      EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
      EGLContext ctx = EGL14.eglGetCurrentContext();

      outputWindowSurface.makeCurrent();
      GLES20.glUseProgram(outProgram);
      GlUtil.checkGlError2("glUseProgram");
      for (GlUtil.Uniform uniform : outUniforms) {
        switch (uniform.name) {
          case "tex_sampler_0":
            uniform.setSamplerTexId(surfaceTextureId, 0);
            break;
          default:
            break;
        }
      }
      for (GlUtil.Attribute attribute : outAttributes) {
        attribute.bind();
      }
      for (GlUtil.Uniform uniform : outUniforms) {
        uniform.bind();
      }
      // The viewport matches the offline output surface set through setOutputSurfaceSize.
      GLES20.glViewport(0, 0, viewWidth, viewHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      // Draw the rect.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GlUtil.checkGlError2("glDrawArrays");

      // swapBuffers presents the frame to outSurface, and eglMakeCurrent then restores the saved
      // state for the next draw.
      outputWindowSurface.swapBuffers();
      EGL14.eglMakeCurrent(display1,drawSurface,readSurface,ctx);
    }
  }

  public enum ViewType{
    SURFACE_VIEW,
    TEXTURE_VIEW,
    OFFLINE_VIEW
  }
  /**
   * A null config falls back to RGB_565. The bitmap made in Screenshot is always ARGB_8888,
   * whatever config is stored here.
   */
  public void setData(int thumbWidth, int thumbHeight,Bitmap.Config config) {
    this.thumbWidth = thumbWidth;
    this.thumbHeight = thumbHeight;

    this.thumbConfig = config;
    if(thumbConfig == null){
      this.thumbConfig = Bitmap.Config.RGB_565;
    }
  }
  /**
   * Cleared after the first frame of a compose has been saved, and not reset in stopCompose.
   */
  private boolean isFirstComposeFrame = true;
  private void Screenshot(long timestamp) {
    // The timestamp divided by 1000 (2,500,000 gives 2500) is used in the logs and in the saved
    // JPEG's name.
    long tmpMs = timestamp / 1000;
    Log.d(TAG,String.format("THUMB t:%d,target:%d",tmpMs,targetThumbTimestamp));
    if (thumbnailGetInf!=null) {
      Log.d(TAG,String.format("THUMB src_t:%d, dest_t:%d",timestamp,targetThumbTimestamp));
      // Nothing is captured unless a thumbnail receiver is set; the framebuffer is created on the
      // first capture.
      if (screenShotFbo[0] == 0) {
        createScreenShotFbo();
      }

      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, screenShotFbo[0]);
      GlUtil.checkGlError2("glBindFramebuffer");

      GLES20.glUseProgram(screenShotProgram);
      for (GlUtil.Uniform uniform : screenShotUniforms) {
        switch (uniform.name) {
          case "tex_sampler_0":
            uniform.setSamplerTexId(outTextureId, 0);
            break;
          default:
            break;
        }
      }
      for (GlUtil.Attribute attribute : screenShotAttributes) {
        attribute.bind();
      }
      for (GlUtil.Uniform uniform : screenShotUniforms) {
        uniform.bind();
      }

      // Rendering at the smaller screenshot size scales the processed frame down before readback.
      GLES20.glViewport(0, 0, screenShotWidth, screenShotHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      // Draw the rect.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GlUtil.checkGlError2("glDrawArrays");

      if(thumbBuf == null) {
        Log.d(TAG,String.format("THUMB Screenshot checkpoint inputW:%d, inputH:%d, outputW;%d, outputH:%d," +
            " screenShotW:%d,screenShotH:%d",inputWidth,inputHeight,outputWidth,outputHeight,screenShotWidth,screenShotHeight));
        // Four bytes per pixel match the RGBA/UNSIGNED_BYTE read below.
        thumbBuf = ByteBuffer.allocate(screenShotWidth * screenShotHeight * 4);
        thumbBuf.order(ByteOrder.LITTLE_ENDIAN);
      }
      // Reads from the screenshot FBO, which is still bound.
      GLES20.glReadPixels(0, 0, screenShotWidth, screenShotHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, thumbBuf);
      GlUtil.checkGlError2("glReadPixels");

      // Rewinds so copyPixelsFromBuffer starts at byte zero.
      thumbBuf.rewind();
      Bitmap bmp = Bitmap.createBitmap(screenShotWidth, screenShotHeight, Bitmap.Config.ARGB_8888);
      bmp.copyPixelsFromBuffer(thumbBuf);
      // On the first compose frame the bitmap is written to the app's external "video" directory
      // and recycled. Otherwise it goes to the receiver, and this method does not recycle it.
      if(composing && isFirstComposeFrame){
        try {
          File file = new File(context.getExternalFilesDir("video") +
              String.format("/frame_%d.jpg", tmpMs));
          if (file.exists()) {
            file.delete();
          }
          file.createNewFile();
          FileOutputStream output = new FileOutputStream(file);
          try {
            bmp.compress(Bitmap.CompressFormat.JPEG,100,output);
            output.flush();
          } finally {
            output.close();
          }
        } catch (IOException e) {
          Log.e(TAG, String.format("TOM-DEBUG save file failed.reason:%s", e.getMessage()));
          e.printStackTrace();
        }
        bmp.recycle();
        isFirstComposeFrame = false;
      }else {
        // The callback carries targetThumbTimestamp, not the frame's own timestamp.
        thumbnailGetInf.onThumbnailGet(bmp, targetThumbTimestamp);
      }
      Log.d(TAG,String.format("THUMB get t:%d",targetThumbTimestamp));
      thumbBuf.clear();
      // Restores framebuffer 0 so that the display draw which follows renders to the surface.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
    }
  }

  /**
   * In THUMB mode a frame that cannot be drawn is still answered with a null bitmap for the
   * requested timestamp.
   */
  @Override
  public void dealUnReadyFrame(long frameTime) {
    if(mode == WorkMode.THUMB && thumbnailGetInf != null){
      thumbnailGetInf.onThumbnailGet(null,targetThumbTimestamp);
    }
  }

  @Override
  public void setMode(WorkMode workMode) {
    this.mode = workMode;
  }

  @Override
  public void setThumbTargetTimeStamp(int t) {
    this.targetThumbTimestamp = t;
  }

  @Override
  public void setVideoRenderExecutor(VideoRenderExecutor executor) {
    this.videoRenderExecutor = executor;
  }

  @Override
  public void setThumbnailGetInf(ThumbnailGetInf inf) {
    this.thumbnailGetInf = inf;
  }

  /**
   * Only sets the flags and notifies the listener; capture and encoding start with the next draw.
   */
  @Override
  public void startCompose(long from, long to) {
    this.composeFrom = from;
    this.composeEnd = to;
    this.composing = true;
    if(videoProcessorListener != null){
      videoProcessorListener.onComposeStart();
    }
  }

  @Override
  public void stopCompose() {
    this.composing = false;
    this.composeFrom = -1;
    this.composeEnd = -1;
  }

  @Override
  public int getVideoWidth() {
    return outputWidth;
  }

  @Override
  public int getVideoHeight() {
    return outputHeight;
  }

  /**
   * Chooses texture coordinates and derives the output size from their span. For example, a
   * 1920×1080 input with left 0.1, right 0.6, top 0.2 and bottom 0.8 gives round(1920 × 0.5) = 960
   * by round(1080 × 0.6) = 648.
   */
  private float[] doCrop(boolean noCrop) {
    float[] textureCoordinate;

    if (this.rectCrop != null) {
      if (noCrop || this.rectCrop.isEmpty()) {
        textureCoordinate = RenderUtil.TEXCOORD;
      } else {
        // Four vertices in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
        // two floats each.
        textureCoordinate = new float[]{
            rectCrop.left, rectCrop.bottom,
            rectCrop.right, rectCrop.bottom,
            rectCrop.left, rectCrop.top,
            rectCrop.right, rectCrop.top};
      }
      // Entries 2 minus 0 give the horizontal span and entries 1 minus 5 the vertical span; each
      // result is rounded down to even.
      outputWidth = Math.round(inputWidth * (textureCoordinate[2]-textureCoordinate[0]));
      outputWidth -= outputWidth % 2;
      outputHeight = Math.round(inputHeight * (textureCoordinate[1]-textureCoordinate[5]));
      outputHeight -= outputHeight % 2;
      // Once initialized, the FBO size is stale, so draw is asked to rebuild it.
      if (initialize) {
        rebuildFbo.set(true);
      }
    } else {
      outputWidth = inputWidth;
      outputHeight = inputHeight;
      textureCoordinate = RenderUtil.TEXCOORD;
      Log.d(TAG,String.format("TOM-DEBUG doCrop w:%d,h:%d, w1:%d,h1:%d",
          inputWidth,inputHeight,outputWidth,outputHeight));
    }
    // Keeps the filter chain's size in step with the FBO it reads from.
    if(effectChain != null) {
      effectChain.setWidthAndHeight(outputWidth,outputHeight);
    }
    return textureCoordinate;
  }

  /**
   * The core is given the context current at call time, and the processed texture from that
   * context is later sampled on this window surface.
   */
  private void initOutEGL(){
    // Flag 1 requests a recordable EGL config.
    eglCore = new EglCore(EGL14.eglGetCurrentContext(), 1);
    if(eglCore != null){
      outputWindowSurface = new WindowSurface(eglCore,outSurface,true);
      if(outputWindowSurface != null){
        initOutShader();
      }
    }
  }


  /**
   * Only the offline EGL objects are released; the caller's context is left alone.
   */
  private void releaseOutSurface() {
    if(eglCore != null){
      if(outputWindowSurface != null){
        outputWindowSurface.release();
      }
      eglCore.release();
      eglCore = null;
    }
  }
}

/*
 * Sharpens a frame in one fragment pass by weighting each pixel against its four one-texel
 * neighbours, with the strength scaled by intensity and by the larger side of the frame.
 * doCreateProgram hands both shaders to createProgram. On every draw, doBind copies the texture,
 * intensity, size, animationRatio and viewRot into the uniforms before binding the attributes and
 * uniforms. Only pixels whose sweep coordinate is at or below animationRatio are sharpened, so
 * raising the ratio from 0 to 1 reveals the effect from left to right.
 */
package com.google.android.exoplayer3.composite.render.effect;

import android.content.Context;

import com.google.android.exoplayer3.util.GlUtil.Attribute;
import com.google.android.exoplayer3.util.GlUtil.Uniform;

public class EdgeEnhanceFilter extends BaseFilter {

    /**
     * Negates y of each position and passes the texcoord xy to the fragment shader as uv0.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 a_position;\n" +
            "attribute vec3 a_texcoord;\n" +
            "varying vec2 uv0;\n" +
            "void main() {\n" +
            " gl_Position = vec4(a_position.x, -1.0*a_position.y, a_position.z, a_position.w);;\n" +
            " uv0 = a_texcoord.xy;\n" +
            "}\n";

    /**
     * Centre weight f grows with intensity and frame size, and each neighbour weight f3 = (1 -
     * f)/4 makes the five weights sum to 1, so flat areas keep their colour. For intensity 1 at
     * 1280x720: f2 = (1280 - 1000)/2000 = 0.14, f = 4*(0.86*0.65 + 0.14*1.2) + 1 ≈ 3.908, and f3 ≈
     * -0.727. f2 is clamped to [0,1], so frames whose larger side is 1000 or less use the 0.65
     * factor. Neighbour coordinates are clamped to [0,1], and an intensity at or below 0 passes
     * the frame through.
     */
    private static final String FRAGMENT_SHADER =
            "" +
                    "precision highp float;\n"+
                    "uniform sampler2D tex_sampler_0;\n"+
                    "\n"+
                    "varying vec2 uv0;\n"+
                    "uniform float intensity;\n" +
                    "uniform float inputWidth;\n"+
                    "uniform float inputHeight;\n"+
                    "uniform float aniratio;\n" +
                    "uniform float view_rot;\n" +
                    "#define VIDEO tex_sampler_0\n"+
                    "\n"+
                    "void main() {\n"+
                    "\n"+
                    "  float surfaceWidth=inputWidth;\n"+
                    "  float surfaceHeight=inputHeight;\n"+
                    "\n"+
                    "  vec4 color = texture2D(VIDEO, uv0);\n"+
                    "  if(intensity <= 0.0){\n"+
                    "      gl_FragColor = color;\n"+
                    "  }else{\n"+
                    "      vec4 result_color = color;\n"+
                    "      float bitmapMaxLength = max(surfaceHeight, surfaceWidth);\n"+
                    "      float f = abs(intensity);\n"+
                    "      float f2 = (bitmapMaxLength - 1000.0) / 2000.0;\n"+
                    "      f2 = max(0.0, min(f2, 1.0));\n"+
                    "      f = ((f * 4.0) * (((1.0 - f2) * 0.65) + (f2 * 1.2))) + 1.0;\n"+
                    "      float f3 = (1.0 - f) * 0.25;\n"+
                    "      vec4 color_left = texture2D(VIDEO, clamp(uv0+vec2(-1.0/surfaceWidth, 0.0), 0.0, 1.0));\n"+
                    "      vec4 color_right = texture2D(VIDEO,  clamp(uv0+vec2(1.0/surfaceWidth, 0.0), 0.0, 1.0));\n"+
                    "      vec4 color_bottom = texture2D(VIDEO,  clamp(uv0+vec2(0.0, 1.0/surfaceHeight), 0.0, 1.0));\n"+
                    "      vec4 color_top = texture2D(VIDEO,  clamp(uv0+vec2(0.0, -1.0/surfaceHeight), 0.0, 1.0));\n"+
                    "      result_color.rgb = f*result_color.rgb + f3*color_left.rgb + f3*color_right.rgb + f3*color_top.rgb + f3*color_bottom.rgb;\n"+
                    "      float tcn = uv0.x;\n" +
                    "      if(view_rot>0.0){tcn = uv0.x * inputWidth/inputHeight;}\n" +
                    "      if(tcn > aniratio){\n"+
                    "          gl_FragColor = color;\n"+
                    "      }else{\n"+
                    "          gl_FragColor = vec4(result_color.rgb, color.a);\n"+
                    "      }\n"+
                    "  }\n"+
                    "}\n";

    /**
     * Read on every doBind, so a change takes effect on the next frame.
     */
    public float intensity = 1.0f;

    public EdgeEnhanceFilter(final Context context) {
        super(context);
    }

    @Override
    protected void doCreateProgram() {
        createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected void doBind(int texId) {
        Attribute[] attrs = attributes;
        Uniform[] unifs = uniforms;

        // This loop only stores values; names with no case here are left unchanged, and the bind
        // loop below sends the stored values to GL.
        for(Uniform uniform: unifs){
            final String name = uniform.name;

            switch (name) {
                case "tex_sampler_0":{
                    uniform.setSamplerTexId(texId, 0 );
                    break;}
                case "intensity":{
                    uniform.setFloat(intensity );
                    break;}
                case "inputWidth": {
                    uniform.setFloat(width);
                    break;
                }
                case "inputHeight": {
                    uniform.setFloat(height);
                    break;
                }
                // The shader compares aniratio with uv0.x, or with uv0.x*inputWidth/inputHeight
                // when view_rot is positive; pixels beyond it show the untouched frame.
                case "aniratio":{
                    uniform.setFloat(animationRatio);
                    break;
                }
                case "view_rot":{
                    uniform.setFloat(viewRot);
                    break;
                }
            }
        }
        // Binding happens after every value is set, while BaseFilter.draw has already made this
        // program current.
        for (Attribute attr : attrs){
            attr.bind();
        }

        for (Uniform unf : unifs){
            unf.bind();
        }
    }


    @Override
    public void setWidthAndHeight(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public void setAnimationRatio(float percent) {
        animationRatio = percent;
    }

    public void setIntensity(float i){
        intensity = i;
    }

    @Override
    public void release() {
        super.release();
    }
}

/*
 * Adjusts the brightness, contrast and saturation of a frame in one fragment pass, revealing the
 * result from left to right as animationRatio rises. doCreateProgram compiles the shaders through
 * createProgram. On each draw, doBind copies the three public fields plus size, animationRatio and
 * viewRot into the uniforms. The three fields start at 0, not 1, and at 0 the affected area
 * renders as flat grey 0.5; only when all three are exactly 1.0 does the shader pass the frame
 * through unchanged.
 */
package com.google.android.exoplayer3.composite.render.effect;

import android.content.Context;

import com.google.android.exoplayer3.util.GlUtil.Attribute;
import com.google.android.exoplayer3.util.GlUtil.Uniform;

public class ImageQualityFilter extends BaseFilter {

    private static final String VERTEX_SHADER = "" +
            "attribute vec4 a_position;\n" +
            "attribute vec3 a_texcoord;\n" +
            "varying vec2 uv0;\n" +
            "void main() {\n" +
            " gl_Position = vec4(a_position.x, -1.0*a_position.y, a_position.z, a_position.w);;\n" +
            " uv0 = a_texcoord.xy;\n" +
            "}\n";

    /**
     * Brightness is the curve 1 - (1 - c)^brightness: values above 1 lighten and values below 1
     * darken, so c = 0.5 with brightness 2 gives 0.75. Contrast scales the distance from 0.5, so
     * contrast 1.5 maps 0.7 to 0.8. Saturation mixes from Rec. 709 luminance at 0 to the original
     * colour at 1, and values above 1 push past it. The sweep test with aniratio and view_rot
     * decides which pixels take the adjusted colour.
     */
    private static final String FRAGMENT_SHADER =
            "" +
                    "precision highp float;\n" +
                    "uniform sampler2D tex_sampler_0;\n" +
                    "varying vec2 uv0;\n" +

                    // 亮度调整
                    "uniform float brightness;\n" +
                    // 对比度调整
                    "uniform float contrast;\n" +
                    // 饱和度调整
                    "uniform float saturation;\n" +

                    "uniform float aniratio;\n" +

                    "uniform float inputWidth;\n" +
                    "uniform float inputHeight;\n" +
                    "uniform float view_rot;\n" +

                    "void main() {\n" +
                    "  vec4 videoColor = texture2D(tex_sampler_0, uv0);\n" +
                    "  if(brightness == 1.0 && contrast == 1.0 && saturation == 1.0){\n" +
                    "      gl_FragColor = videoColor;\n" +
                    "  }else{\n" +
                    // brightness
                    "      vec3 x = clamp(1. - pow(1.- videoColor.rgb, vec3(brightness)), 0.0, 1.);\n" +
                    // contrast
                    "      x = clamp((x -.5) * contrast + .5, 0.0, 1.);\n" +
                    // saturation
                    "      float luminance = dot(x.rgb, vec3(0.2126, 0.7152, 0.0722));\n" +
                    "      x.rgb = mix(vec3(luminance), x.rgb, saturation);\n" +

                    "      float tcn = uv0.x;\n" +
                    "      if(view_rot>0.0){tcn = uv0.x * inputWidth/inputHeight;}\n" +
                    "      if(tcn > aniratio){\n" +
                    "          gl_FragColor = videoColor;\n" +
                    "      }else{\n" +
                    "          gl_FragColor = vec4(x, videoColor.a);\n" +
                    "      }\n" +
                    "  }\n" +
                    "}\n";

    /**
     * Read on every draw; a value of 1.0 leaves that property unchanged.
     */
    public float brightness;
    public float contrast;
    public float saturation;

    public ImageQualityFilter(final Context context) {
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

        // This loop only stores values; the bind loop below sends them to GL, and names with no
        // case are left as they are.
        for(Uniform uniform: unifs){
            final String name = uniform.name;

            switch (name) {
                case "tex_sampler_0": {
                    uniform.setSamplerTexId(texId, 0 );
                    break;
                }
                case "brightness": {
                    uniform.setFloat(brightness);
                    break;
                }
                case "contrast": {
                    uniform.setFloat(contrast);
                    break;
                }
                case "saturation": {
                    uniform.setFloat(saturation);
                    break;
                }
                case "aniratio":{
                    uniform.setFloat(animationRatio);
                    break;
                }
                case "inputWidth": {
                    uniform.setFloat(width);
                    break;
                }
                case "inputHeight": {
                    uniform.setFloat(height);
                    break;
                }
                case "view_rot": {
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

    /**
     * Stored without a range check; the change takes effect on the next draw.
     */
    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setAnimationRatio(float percent) {
        this.animationRatio = percent;
    }
}

// Stand-in for ExoPlayer 2 (the app's fork, renamed com.google.android.exoplayer3): OpenGL ES 2 helpers: compile a program, list its
// attributes and uniforms (which keep values and bind them), make textures, check for GL errors. The fork adds
// createTexture() (a 2D texture), checkGlError2(op) (throws on an error) and Uniform.setTransform.
package com.google.android.exoplayer3.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Compiles and links shader programs, and wraps each active attribute and uniform of a program in
 * an object that keeps its value until bind passes it to GL. A failed compile, a failed link or a
 * GL error found after any call here throws IllegalStateException, the last through checkGlError2.
 */
public final class GlUtil {

    private GlUtil() {
    }

    /** Links a program from vertex and fragment shader sources; throws when either fails to compile or it fails to link. */
    public static int compileProgram(String vertexCode, String fragmentCode) {
        int program = GLES20.glCreateProgram();
        checkGlError2("glCreateProgram");
        addShader(GLES20.GL_VERTEX_SHADER, vertexCode, program);
        addShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode, program);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("Unable to link shader program: " + log);
        }
        checkGlError2("glLinkProgram");
        return program;
    }

    private static void addShader(int type, String source, int program) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] result = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
        if (result[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Unable to compile shader: " + log + "\n" + source);
        }
        GLES20.glAttachShader(program, shader);
        GLES20.glDeleteShader(shader);
        checkGlError2("glAttachShader");
    }

    public static Attribute[] getAttributes(int program) {
        int[] count = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_ATTRIBUTES, count, 0);
        Attribute[] attributes = new Attribute[count[0]];
        for (int i = 0; i < count[0]; i++) attributes[i] = new Attribute(program, i);
        return attributes;
    }

    public static Uniform[] getUniforms(int program) {
        int[] count = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_UNIFORMS, count, 0);
        Uniform[] uniforms = new Uniform[count[0]];
        for (int i = 0; i < count[0]; i++) uniforms[i] = new Uniform(program, i);
        return uniforms;
    }

    /** A new 2D texture with linear filtering, clamped at the edges. */
    public static int createTexture() {
        int[] texId = new int[1];
        GLES20.glGenTextures(1, texId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError2("createTexture");
        return texId[0];
    }

    /** Throws with the operation's name and the GL error codes when GL reports errors. */
    public static void checkGlError2(String op) {
        StringBuilder errors = null;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (errors == null) errors = new StringBuilder(op).append(": glError");
            errors.append(" 0x").append(Integer.toHexString(error));
        }
        if (errors != null) throw new IllegalStateException(errors.toString());
    }

    private static String nameOf(byte[] nameBytes, int length) {
        return new String(nameBytes, 0, length);
    }

    /** A vertex attribute of a program: set a buffer, then bind it before drawing. */
    public static final class Attribute {
        public final String name;
        private final int location;
        private FloatBuffer buffer;
        private int size;

        private Attribute(int program, int index) {
            int[] len = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH, len, 0);
            int[] type = new int[1];
            int[] size = new int[1];
            byte[] nameBytes = new byte[len[0]];
            int[] ignore = new int[1];
            GLES20.glGetActiveAttrib(program, index, len[0], ignore, 0, size, 0, type, 0, nameBytes, 0);
            this.name = nameOf(nameBytes, ignore[0]);
            this.location = GLES20.glGetAttribLocation(program, name);
        }

        /** The values, size floats a vertex. */
        public void setBuffer(float[] values, int size) {
            this.buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.buffer.put(values).position(0);
            this.size = size;
        }

        public void bind() {
            if (buffer == null) throw new IllegalStateException("call setBuffer before bind");
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, buffer);
            GLES20.glEnableVertexAttribArray(location);
            checkGlError2("Attribute.bind");
        }
    }

    /** A uniform of a program: set a value (float, matrix or sampler), then bind it before drawing. */
    public static final class Uniform {
        public final String name;
        private final int location;
        private final int type;
        private final float[] value = new float[16];
        private int texId;
        private int unit;

        private Uniform(int program, int index) {
            int[] len = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH, len, 0);
            int[] type = new int[1];
            int[] size = new int[1];
            byte[] nameBytes = new byte[len[0]];
            int[] ignore = new int[1];
            GLES20.glGetActiveUniform(program, index, len[0], ignore, 0, size, 0, type, 0, nameBytes, 0);
            this.name = nameOf(nameBytes, ignore[0]);
            this.location = GLES20.glGetUniformLocation(program, name);
            this.type = type[0];
        }

        public void setSamplerTexId(int texId, int unit) {
            this.texId = texId;
            this.unit = unit;
        }

        public void setFloat(float value) {
            this.value[0] = value;
        }

        /** A 4x4 matrix, column-major. */
        public void setTransform(float[] matrix) {
            System.arraycopy(matrix, 0, value, 0, 16);
        }

        public void bind() {
            if (type == GLES20.GL_FLOAT) {
                GLES20.glUniform1fv(location, 1, value, 0);
            } else if (type == GLES20.GL_FLOAT_MAT4) {
                GLES20.glUniformMatrix4fv(location, 1, false, value, 0);
            } else if (type == GLES20.GL_SAMPLER_2D || type == 0x8D66) {
                if (texId == 0) throw new IllegalStateException("call setSamplerTexId before bind");
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                // 0x8D66 is GL_SAMPLER_EXTERNAL_OES, sampled from GL_TEXTURE_EXTERNAL_OES (0x8D65).
                int target = type == 0x8D66 ? 0x8D65 : GLES20.GL_TEXTURE_2D;
                GLES20.glBindTexture(target, texId);
                GLES20.glUniform1i(location, unit);
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            checkGlError2("Uniform.bind");
        }
    }
}

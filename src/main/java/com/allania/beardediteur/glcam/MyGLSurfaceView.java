/*
 * A GLES 2 view that paints one texture over its whole area. The constructor sets the context
 * version, renderer and on-demand mode. On the GL thread, onSurfaceCreated builds the shader
 * program and texture. Each onDrawFrame copies the current pixels out of RGBbuffer into a bitmap,
 * uploads it and draws a two-triangle strip with it. The program, attribute handle and texture
 * name are set only in onSurfaceCreated and used by every draw after it.
 */
package com.allania.beardediteur.glcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the camera's latest processed frame from RGBbuffer, stretched over the view. It draws only
 * when CameraClass asks for a render.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer, which starts the GL thread with the requested context.
        setEGLContextClientVersion(2);
        setRenderer(new FrameRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    private static class FrameRenderer implements GLSurfaceView.Renderer {
        /**
         * Maps clip space to texture space with y flipped, since bitmap row 0 is the top while
         * clip y +1 is the top: aPos (-1, 1) samples (0, 0) and aPos (1, -1) samples (1, 1).
         */
        private static final String VERTEX_SHADER =
                "attribute vec2 aPos;\n"
                        + "varying vec2 vTex;\n"
                        + "void main() {\n"
                        + "  vTex = vec2((aPos.x + 1.0) / 2.0, (1.0 - aPos.y) / 2.0);\n"
                        + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
                        + "}\n";
        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n"
                        + "uniform sampler2D uTex;\n"
                        + "varying vec2 vTex;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(uTex, vTex);\n"
                        + "}\n";

        // Two triangles over the whole view.
        private final FloatBuffer quad = ByteBuffer.allocateDirect(8 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        private final int[] texture = new int[1];
        private int program, posHandle;

        FrameRenderer() {
            // Strip order bottom-left, bottom-right, top-left, top-right forms triangles 0-1-2 and
            // 1-2-3; GLES20 reads a direct, native-ordered buffer, and position 0 makes the draw
            // start at the first float.
            quad.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            posHandle = GLES20.glGetAttribLocation(program, "aPos");

            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            // A linear min filter without mipmaps and clamped edges keep a texture of any width
            // and height complete in GLES 2; the default min filter expects mipmaps, which are
            // never made.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The clear runs first, so the view shows black until a frame is ready.
            if (!RGBbuffer.ismCanDraw())
                return;

            Bitmap frame = Bitmap.createBitmap(RGBbuffer.getmRGBBytes(), RGBbuffer.getmPreviewWdith(),
                    RGBbuffer.getmPreviewHeight(), Bitmap.Config.ARGB_8888);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            // GL keeps its own copy after the upload, so the bitmap can be recycled at once; the
            // texture is re-specified at the frame's size on every draw.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
            frame.recycle();

            GLES20.glUseProgram(program);
            // Two floats per vertex, tightly packed, read from the quad buffer.
            GLES20.glVertexAttribPointer(posHandle, 2, GLES20.GL_FLOAT, false, 0, quad);
            GLES20.glEnableVertexAttribArray(posHandle);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private static int compile(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }
}

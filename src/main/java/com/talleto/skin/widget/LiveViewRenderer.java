/*
 * Draws a live video stream with OpenGL ES 2.0. onSurfaceCreated makes an external OES texture,
 * wraps it in a SurfaceTexture and a Surface, and hands that Surface to the listener so a producer
 * can write frames into it. Each new frame calls onFrameAvailable, which requests a render;
 * onDrawFrame then latches the frame and draws it over the whole viewport using the stream's
 * transform matrix. requestFrame sets a volatile flag that makes the next draw read its pixels
 * back and post them as a FrameEvent, using the size stored by onSurfaceChanged.
 */
package com.talleto.skin.widget;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.talleto.skin.entity.FrameEvent;
import com.talleto.skin.utils.EventsUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 实时画面的渲染器：解码器输出到这里的纹理，每帧画到CornerLiveView上；
 * 冻结时读出屏幕上的这一帧，以FrameEvent发出。
 */
public class LiveViewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * 纹理的Surface建好后通知页面，页面把它交给解码器
     */
    public interface SurfaceReadyListener {
        void onSurfaceReady(Surface surface);
    }

    /**
     * The SurfaceTexture's matrix is applied to each texture coordinate here, so the stream's crop
     * and flips are handled in the vertex shader.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;attribute vec4 aCoord;"
            + "uniform mat4 uTexMatrix;varying vec2 vCoord;"
            + "void main(){gl_Position=aPosition;vCoord=(uTexMatrix*aCoord).xy;}";
    /**
     * External OES textures need the GL_OES_EGL_image_external extension and a samplerExternalOES
     * sampler in place of sampler2D.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;varying vec2 vCoord;uniform samplerExternalOES sTexture;"
            + "void main(){gl_FragColor=texture2D(sTexture,vCoord);}";
    /**
     * Four interleaved vertices, each x, y, s, t: clip-space corners paired with texture corners.
     * They run bottom-left, bottom-right, top-left, top-right, so a triangle strip covers the
     * viewport.
     */
    private static final float[] VERTICES = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    public GLSurfaceView glSurfaceView;
    public SurfaceReadyListener surfaceReadyListener;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    /**
     * Written by requestFrame on the caller's thread and read on the GL thread, hence volatile.
     */
    public volatile boolean readFrame;
    private final float[] texMatrix = new float[16];
    /**
     * GL reads vertex data only from a direct buffer in native byte order; 16 floats take 64
     * bytes.
     */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTICES);
    private int program;
    private int width;
    private int height;

    public LiveViewRenderer(GLSurfaceView glSurfaceView, SurfaceReadyListener surfaceReadyListener) {
        this.glSurfaceView = glSurfaceView;
        this.surfaceReadyListener = surfaceReadyListener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // onSurfaceCreated runs again on the GL thread whenever the GL context is recreated. Each
        // run makes a new texture, program, SurfaceTexture and Surface, and hands the new Surface
        // on.
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        surfaceReadyListener.onSurfaceReady(surface);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stored for readPixels, which reads exactly this many pixels.
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // updateTexImage latches the newest frame into the texture. It must run on the thread
        // whose GL context owns that texture, which onDrawFrame does.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        vertexBuffer.position(0);
        // The stride is 16 bytes, one vertex of four floats. Positions start at float 0 and
        // texture coordinates at float 2. aCoord is a vec4 fed two components, so GL fills z with
        // 0 and w with 1, which lets the matrix's translation take effect.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Checked after the draw so the read captures this frame. The flag is cleared first, so
        // one request yields one event.
        if (readFrame) {
            readFrame = false;
            EventsUtils.sendNormalEvent(new FrameEvent(readPixels(), width, height));
        }
    }

    /**
     * 读出屏幕上的画面，GL的行从下往上、颜色是RGBA，换成Bitmap用的从上往下的ARGB
     */
    private int[] readPixels() {
        // Needs width*height*4 bytes. For example, 1280 by 720 takes 3,686,400 bytes, plus an int
        // array of 921,600 entries.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                // GL row 0 is the bottom of the image, so with height 720 it lands at output row
                // 719. The bytes R, G, B, A at i..i+3 are packed as ARGB: R 0x10, G 0x20, B 0x30
                // and A 0xFF give 0xFF102030.
                pixels[(height - 1 - y) * width + x] = (buffer.get(i + 3) & 0xff) << 24
                        | (buffer.get(i) & 0xff) << 16 | (buffer.get(i + 1) & 0xff) << 8 | (buffer.get(i + 2) & 0xff);
            }
        }
        return pixels;
    }

    /**
     * 下一帧画完后读出画面
     */
    public void requestFrame() {
        // The flag is set before the render is requested, so the draw this triggers sees it.
        readFrame = true;
        glSurfaceView.requestRender();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        glSurfaceView.requestRender();
    }

    public void release() {
        // Both objects are created together in onSurfaceCreated, so a non-null surface means
        // surfaceTexture is set too. Before the GL surface exists, this does nothing.
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
        }
    }
}

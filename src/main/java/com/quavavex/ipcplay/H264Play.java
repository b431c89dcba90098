/*
 * Decodes an H.264 byte stream split by start codes onto a Surface with Android's MediaCodec. An
 * init method creates, configures and starts the decoder, and then each InputRawData call queues
 * one chunk and renders every output frame already ready. onStopMediaCodec and onStartMediaCodec
 * stop the same codec and then reset and restart it, using the surface, size and frame rate that
 * initPlayWidthSurface saved in fields. The shared isOnStop flag decides whether
 * initPlayWidthSurface restarts the existing codec or creates a new one. An init call must come
 * before any other method, since they all use m_MediaCodec.
 */
package com.quavavex.ipcplay;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;

public class H264Play {
    /**
     * Null until an init method creates the decoder; every other method dereferences it.
     */
    public MediaCodec m_MediaCodec;
    public static final String MIME_TYPE = "video/avc";
    /**
     * True only between onStopMediaCodec and the next restart or release.
     */
    public boolean isOnStop = false;

    /**
     * The surface, size and frame rate below are set only by initPlayWidthSurface and reused by
     * onStartMediaCodec.
     */
    public Surface surface;

    public int nVideoWidth;

    public int nVideoHeight;

    public int nFrameRate;

    /**
     * Matches a 4-byte 00 00 00 01 or a 3-byte 00 00 01 start code at beginIndex. A code that
     * would run past the end of data does not match.
     */
    public static boolean checkHead(byte[] data, int beginIndex) {
        if (beginIndex + 3 < data.length && data[beginIndex] == 0 && data[beginIndex + 1] == 0 && data[beginIndex + 2] == 0 && data[beginIndex + 3] == 1)
            return true;
        if (beginIndex + 2 < data.length && data[beginIndex] == 0 && data[beginIndex + 1] == 0 && data[beginIndex + 2] == 1)
            return true;
        return false;
    }

    /**
     * Tries each offset from 0 to len - 1 and returns the first that holds a start code, or -1;
     * for {9, 0, 0, 1, 0x67} it returns 1.
     */
    public static int findHead(byte[] data, int len) {
        boolean hasFound = false;
        int i = 0;
        for (i = 0; i < len; i++) {
            if (checkHead(data, i)) {
                hasFound = true;
                break;
            }
        }
        if (hasFound) {
            return i;
        } else {
            return -1;
        }
    }

    /**
     * Data is queued from the first start code on, so len - nRet bytes. Returns false when no
     * start code is found or no input buffer frees within the timeout.
     */
    public boolean InputRawData(byte[] rawData, int len) {
        // Bytes before the first start code are dropped; with len 10 and a code at 2, 8 bytes are
        // queued.
        int nRet = findHead(rawData, len);
        if (nRet == -1) {
            return false;
        }

        ByteBuffer[] inputBuffers = m_MediaCodec.getInputBuffers();
        // The timeout is in microseconds, so this waits at most 100 µs for a free input buffer.
        int inputBufIndex = m_MediaCodec.dequeueInputBuffer(100);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
            // clear resets the buffer's position to 0 so the put starts at the buffer's beginning.
            inputBuffer.clear();
            inputBuffer.put(rawData, nRet, len - nRet);
            // Every chunk is queued with presentation time 0 and no flags.
            m_MediaCodec.queueInputBuffer(inputBufIndex, 0, len - nRet, 0, 0);
        } else {
            return false;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The first wait is 100 µs, then 0, so the loop drains only frames already decoded; any
        // negative status, such as try-again or format-changed, ends it, and true renders each
        // frame to the configured surface.
        int outputBufferIndex = m_MediaCodec.dequeueOutputBuffer(bufferInfo, 100);
        while (outputBufferIndex >= 0) {
            m_MediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = m_MediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
        return true;
    }

    /**
     * Always creates a new codec, and does not store the surface, size or rate in the fields
     * onStartMediaCodec reads.
     */
    public boolean initPlay(SurfaceView surfaceView, int nVideoWidth, int nVideoHeight, int nFrameRate) {
        boolean bRet = true;
        try {
            m_MediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            // 创建编码解码器
            isOnStop = false;
        } catch (IOException e) {
            e.printStackTrace();
            bRet = false;
            System.out.printf("initPlay Exception " + e.getMessage() + "\n");
            return bRet;
        }
        // Only the IOException from creating the decoder is caught; exceptions from configure or
        // start reach the caller.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, nVideoWidth, nVideoHeight);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, nFrameRate);
        // 初始化
        m_MediaCodec.configure(format, surfaceView.getHolder().getSurface(), null, 0);
        m_MediaCodec.start();
        return bRet;
    }


    public boolean initPlayWidthSurface(Surface surfaceView, int nVideoWidth, int nVideoHeight, int nFrameRate) {
        boolean bRet = true;
        try {
            // The fields are stored before the isOnStop branch, so a restart uses this call's
            // surface and dimensions.
            surface = surfaceView;
            this.nVideoWidth = nVideoWidth;
            this.nVideoHeight = nVideoHeight;
            this.nFrameRate = nFrameRate;
            // When stopped, the existing codec is reset and reconfigured through onStartMediaCodec
            // instead of a new one being created.
            if (isOnStop) {
                onStartMediaCodec();
                return bRet;
            }
            m_MediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
            // 创建编码解码器
            isOnStop = false;
        } catch (IOException e) {
            e.printStackTrace();
            bRet = false;
            System.out.printf("initPlay Exception " + e.getMessage() + "\n");
            Log.e("gaga", "initPlay Exception " + e.getMessage() + "\n");
            return bRet;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, nVideoWidth, nVideoHeight);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, nFrameRate);
        // 初始化
        m_MediaCodec.configure(format, surfaceView, null, 0);
        m_MediaCodec.start();
        return bRet;
    }


    public void onStartMediaCodec() {
        if (isOnStop) {
            // reset returns the codec to its uninitialized state so configure can run again with
            // the saved fields.
            m_MediaCodec.reset();
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, nVideoWidth, nVideoHeight);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, nFrameRate);
            // 初始化
            m_MediaCodec.configure(format, surface, null, 0);

            m_MediaCodec.start();
            isOnStop = false;
        }
    }

    /**
     * 停止解码
     */

    public void onStopMediaCodec() {
        // The flag makes repeated stops do nothing after the first.
        if (!isOnStop) {
            m_MediaCodec.stop();
            isOnStop = true;
        }
    }

    /**
     * After release a later initPlayWidthSurface creates a new codec.
     */
    public void releaseMediaCodec() {
        if (isOnStop) {
            m_MediaCodec.stop();
        }
        m_MediaCodec.release();
        isOnStop = false;
    }

}

/*
 * Carries one video frame as an int array with its width and height; the constructor keeps the
 * caller's array by reference rather than copying it.
 */
package com.talleto.skin.entity;

public class FrameEvent {
    public int[] frameData;
    public int width;
    public int height;

    public FrameEvent(int [] frameData,int width,int height){
        this.frameData=frameData;
        this.width=width;
        this.height=height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int[] getFrameData() {
        return frameData;
    }
}

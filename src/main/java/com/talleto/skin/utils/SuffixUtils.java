/*
 * Decides whether a path is a video by its last extension, compared with case-exact suffix lists
 * filled from the arrays when an instance is built. obtain gives one shared instance, created
 * lazily with double-checked locking on a volatile field.
 */
package com.talleto.skin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuffixUtils {
    //视频后缀
    public String[] videoSuffixes = {".MP4", ".mp4", ".3gp", ".3GP"};
    //照片后缀
    public String[] photoSuffixes = {".jpg", ".JPG", ".png", ".PNG"};

    public List<String> videoSuffixList = new ArrayList<String>();
    //照片后缀
    public List<String> photoSuffixList = new ArrayList<String>();
    public static volatile SuffixUtils mSuffixUtils=null;
    /**
     * The lists are copies of the arrays at construction; later changes to the arrays do not reach
     * the lists.
     */
    public SuffixUtils(){
        videoSuffixList.addAll(Arrays.asList(videoSuffixes));
        photoSuffixList.addAll(Arrays.asList(photoSuffixes));
    }



    /**
     * 返回单例模式
     * @return
     */
    public static SuffixUtils obtain(){
        // The second null check inside the lock stops two threads from each creating an instance.
        if(mSuffixUtils==null){
            synchronized(SuffixUtils.class){
                if(mSuffixUtils==null){
                    mSuffixUtils = new SuffixUtils();
                }
            }
        }
        return mSuffixUtils;
    }

    /**
     * 判断文件是否为视频
     * @param targetPath
     * @return 是视频返回true
     */
    public boolean judgeFileType(String targetPath) {
        String suffix ="";
        // A path with no dot is never a video.
        if(!targetPath.contains(".")){
            return false;
        }
        // The suffix includes the dot and comes from the last dot, so "d/clip.MP4" gives ".MP4"
        // and true, while ".Mp4" matches no listed case and gives false.
        suffix=targetPath.substring(targetPath.lastIndexOf("."));
        if(videoSuffixList.contains(suffix)){
            return true;
        }
        // Photo suffixes and unknown suffixes both give false.
        if(photoSuffixList.contains(suffix)){
            return false;
        }
        return false;
    }

}

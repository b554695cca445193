package com.zalbenor.smarttuner.utils;

/**
 * One decoded audio or video frame as MediaReader hands it out.
 */
public class AVFrameData {
    /**
     * Presentation time in microseconds.
     */
    public long pts;
    public int colorFormat;
    public byte[] data;
    public int length;
}

package com.zalbenor.smarttuner.utils;

/**
 * What MediaReader learns of a file's tracks and of its decoders' output formats. Durations are
 * in microseconds.
 */
public class VideoInfo {
    public int videoWidth;
    public int videoHeight;
    public int stride;
    public int videoColorFormat;
    public int cropLeft;
    public int cropRight;
    public int cropTop;
    public int cropBottom;
    public int videoFrameRate;
    public long videoDuration;
    public int rotation;

    public int audioSampleRate;
    public int audioChannels;
    public long audioDuration;
    public boolean is16Bit;
}

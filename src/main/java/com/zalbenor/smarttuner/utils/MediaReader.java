/*
 * Decodes the video and audio tracks of media files into raw frame bytes or Images using
 * MediaExtractor and MediaCodec. openVideo and openAudio pick the first track of the matching
 * kind, start a decoder for it and fill the shared VideoInfo, after which the next methods pull
 * decoded frames. Video can be read three ways: nextVideoFrame feeds and drains in one loop under
 * videoLock, nextVideoFrameImage does the same without a lock and hands out Images, and
 * startVideoDecode runs a background feeder whose output nextVideoFrameDecoded drains, the two
 * sides coordinating through decodeVideoThread's monitor. Per-stream EOS flags end reading, the
 * seek methods flush the decoders and clear those flags, and the close methods release decoders
 * and extractors.
 */
package com.zalbenor.smarttuner.utils;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Video and audio each have their own extractor, decoder, track index, format and EOS flags; the
 * only state the two streams share is videoInfo.
 */
public class MediaReader {
    private static final String TAG = "MediaReader";
    private MediaCodec videoDecode = null;
    private MediaCodec audioDecode = null;
    private MediaExtractor videoExtractor = null;
    private MediaExtractor audioExtractor = null;
    /**
     * Starts as the container's track format from openVideo and is replaced by the decoder's
     * output format when the decoder reports a format change.
     */
    private MediaFormat videoFormat = null;
    private MediaFormat audioFormat = null;

    /**
     * Index of the selected track in its extractor, -1 until an open call finds a track of the
     * right kind.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;

    /**
     * Input EOS is set once the extractor has no more samples and an empty EOS buffer has been
     * queued; output EOS is set when the decoder returns the buffer flagged EOS. The next methods
     * return false or null once output EOS is set, and the seek methods clear both flags.
     */
    private boolean sawVideoInputEOS = false;
    private boolean sawVideoOutputEOS = false;
    private boolean sawAudioInputEOS = false;
    private boolean sawAudioOutputEOS = false;

    private int videoIndex = -1;
    // Output buffer behind the Image that nextVideoFrameImage returned last, or -1
    private int imageIndex = -1;
    private int audioIndex = -1;

    /**
     * One object filled by the open calls and updated on decoder format changes; getVideoInfo
     * returns this same instance, so callers see later updates.
     */
    private VideoInfo videoInfo = new VideoInfo();

    /**
     * True while the background feeder should keep running; stopVideoDecode clears it, and the
     * feeder clears it itself when it finishes.
     */
    private boolean isVideoDecodeing = false;

    /**
     * audioLock and videoLock are held while a decoder is created, during nextAudioFrame and
     * nextVideoFrame, and while closing, so a decoder is not released in the middle of those
     * reads.
     */
    private Object audioLock = new Object();
    private Object videoLock = new Object();

    /**
     * Microseconds, as MediaCodec dequeue calls expect; divided by 1000 it gives the
     * one-millisecond Object.wait timeouts used below.
     */
    private static final int DEFAULT_TIMEOUT_US = 1000;
    // Feeds extractor samples into the video decoder until input EOS or stop
    private Runnable decodeVideo = new Runnable()
    {
        @Override
        public void run() {

            // With no decoder opened the loop is skipped and the thread ends at once, clearing the
            // running flag.
            if (videoDecode != null) {
                while (!sawVideoInputEOS && isVideoDecodeing) {
                    // The feeder and nextVideoFrameDecoded share decodeVideoThread's
                    // monitor, so codec calls on the two sides never overlap.
                    synchronized (decodeVideoThread)
                    {
                        // Waits up to 1000 microseconds for an input buffer while still holding
                        // the monitor.
                        int inputBufIndex = videoDecode.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = videoDecode.getInputBuffer(inputBufIndex);
                            dstBuf.clear();
                            // A negative size means the selected track has no more samples, so an
                            // empty buffer carrying the EOS flag is queued to let the decoder emit
                            // its remaining frames.
                            int sampleSize = videoExtractor.readSampleData(dstBuf,0 );
                            if (sampleSize < 0) {
                                videoDecode.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawVideoInputEOS = true;
                            }
                            else
                            {
                                // The sample time is read before advance, which moves the
                                // extractor on to the next sample.
                                long presentationTimeUs = videoExtractor.getSampleTime();
                                videoDecode.queueInputBuffer(inputBufIndex, 0,sampleSize,presentationTimeUs,0);
                                videoExtractor.advance();
                            }
                            // Wakes nextVideoFrameDecoded if it is waiting for output, since new
                            // input may produce a frame.
                            decodeVideoThread.notify();
                        }
                        else
                        {
                            try {
                                // No free input buffer. Waits until the consumer releases an
                                // output buffer and notifies, until stopVideoDecode notifies, or
                                // a millisecond, as the decoder frees input buffers on its own.
                                decodeVideoThread.wait(DEFAULT_TIMEOUT_US / 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Clearing the flag on exit lets isVideoDecodeing report that feeding has finished and
            // lets startVideoDecode start a fresh thread later.
            isVideoDecodeing = false;
        }
    };
    // A Thread can be started only once, so startVideoDecode makes a new one after the first run.
    private Thread decodeVideoThread = new Thread(decodeVideo);

    /**
     * Only drains the decoder; it queues no input, so frames come from the thread started by
     * startVideoDecode. Each frame is copied into a new byte array of bufferInfo.size bytes and
     * true is returned; false comes at output EOS or when no decoder is open.
     */
    public boolean nextVideoFrameDecoded(AVFrameData outdata)
    {
        if(sawVideoOutputEOS == true)
            return false;
        if (videoDecode != null) {
            while (!sawVideoOutputEOS) {
                synchronized (decodeVideoThread) {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Polls with a zero timeout so the monitor is not held inside the codec; any
                    // waiting is done by the wait below, which releases the monitor for the
                    // feeder.
                    int outputBufIndex = videoDecode.dequeueOutputBuffer(bufferInfo, 0);
                    if (outputBufIndex >= 0) {
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            sawVideoOutputEOS = true;
                        // A buffer with no data, such as an empty EOS buffer, is released and
                        // skipped; if it carried EOS the loop then ends and false is returned.
                        if (bufferInfo.size != 0) {
                            outdata.pts = bufferInfo.presentationTimeUs;
                            ByteBuffer yuv_data = videoDecode.getOutputBuffer(outputBufIndex);
                            outdata.colorFormat = videoInfo.videoColorFormat;
                            outdata.data = new byte[bufferInfo.size];
                            yuv_data.get(outdata.data);
                            yuv_data.clear();
                            videoDecode.releaseOutputBuffer(outputBufIndex, false);
                            // Tells the feeder an output buffer was returned, which may free the
                            // decoder to take more input.
                            decodeVideoThread.notify();
                            return true;
                        }
                        videoDecode.releaseOutputBuffer(outputBufIndex, false);
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Example: crop-left 0, crop-right 1919, crop-top 0, crop-bottom 1079 give
                        // a 1920 by 1080 frame even when the reported height is padded to 1088.
                        videoFormat = videoDecode.getOutputFormat();
                        try {
                            videoInfo.videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                            videoInfo.videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            videoInfo.stride = videoFormat.getInteger(MediaFormat.KEY_STRIDE);
                            videoInfo.videoColorFormat = videoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                            videoInfo.cropLeft = videoFormat.getInteger(KEY_CROP_LEFT);
                            videoInfo.cropRight = videoFormat.getInteger(KEY_CROP_RIGHT);
                            videoInfo.cropTop = videoFormat.getInteger(KEY_CROP_TOP);
                            videoInfo.cropBottom = videoFormat.getInteger(KEY_CROP_BOTTOM);
                            // When crop keys are present, the crop rectangle, whose edges are
                            // inclusive, overrides the reported width and height.
                            videoInfo.videoWidth = videoInfo.cropRight - videoInfo.cropLeft + 1;
                            videoInfo.videoHeight = videoInfo.cropBottom - videoInfo.cropTop + 1;
                        }
                        catch (Exception e)
                        {
                            // MediaFormat.getInteger throws when a key is absent, so a missing
                            // stride or crop key lands here and the crop becomes the full frame;
                            // width and height keep whatever was read before the failing key.
                            videoInfo.cropLeft = 0;
                            videoInfo.cropRight = videoInfo.videoWidth;
                            videoInfo.cropTop = 0;
                            videoInfo.cropBottom = videoInfo.videoHeight;
                        }
                    } else {
                        try {
                            // No output yet and no format change: waits for the feeder to queue
                            // more input, or a millisecond, as the decoder may still be working
                            // or the feeder may have ended.
                            decodeVideoThread.wait(DEFAULT_TIMEOUT_US / 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Uses the first track whose MIME type starts with video/ and reads its frame rate, duration
     * and optional rotation into videoInfo. Only IOException is caught; the result is true exactly
     * when videoDecode is non-null after the search.
     */
    public boolean openVideo(String videoSrc)
    {
        try {
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoSrc);
            for(int i=0;i<videoExtractor.getTrackCount();i++)
            {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("video/"))
                {
                    videoFormat = format;
                    videoInfo.videoFrameRate = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                    videoInfo.videoDuration  = videoFormat.getLong(MediaFormat.KEY_DURATION);
                    if(videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                        videoInfo.rotation = videoFormat.getInteger(MediaFormat.KEY_ROTATION);
                    } else {
                        videoInfo.rotation = 0;
                    }
                    videoTrack = i;
                    synchronized (videoLock)
                    {
                        // Configured without a surface, so decoded frames stay in codec buffers
                        // that the next methods can read as bytes or Images. selectTrack makes
                        // readSampleData return only this track's samples.
                        videoDecode = MediaCodec.createDecoderByType(mime);
                        videoDecode.configure(format,null,null,0);
                        videoExtractor.selectTrack(videoTrack);
                        videoDecode.start();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(videoDecode == null)
            return false;
        // Cleared so a reader opened again after reaching EOS starts reading.
        sawVideoInputEOS = sawVideoOutputEOS = false;
        videoIndex = 0;
        return true;
    }

    /**
     * Same search as openVideo for the first audio/ track, storing its sample rate, channel count
     * and duration in videoInfo; returns true exactly when audioDecode is non-null afterwards.
     */
    public boolean openAudio(String audioSrc)
    {
        try {
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioSrc);
            for(int i=0;i<audioExtractor.getTrackCount();i++)
            {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("audio/"))
                {
                    audioFormat = format;
                    audioTrack = i;
                    videoInfo.audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    videoInfo.audioChannels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    videoInfo.audioDuration = audioFormat.getLong(MediaFormat.KEY_DURATION);
                    synchronized (audioLock)
                    {
                        audioDecode = MediaCodec.createDecoderByType(mime);
                        audioDecode.configure(format,null,null,0);
                        audioExtractor.selectTrack(audioTrack);
                        audioDecode.start();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(audioDecode == null)
            return false;
        sawAudioInputEOS = sawAudioOutputEOS = false;
        audioIndex = 0;
        return true;
    }

    /**
     * Does nothing while the feeder is already running.
     */
    public void startVideoDecode()
    {
        if(!isVideoDecodeing) {
            // A thread that has already run is no longer in state NEW and cannot be started again.
            if (decodeVideoThread.getState() != Thread.State.NEW)
                decodeVideoThread = new Thread(decodeVideo);
            isVideoDecodeing = true;
            decodeVideoThread.start();
        }
    }

    public boolean isVideoDecodeing()
    {
        return isVideoDecodeing;
    }
    /**
     * Setting the flag and notifying under the monitor ensures the feeder sees the flag on its
     * next loop test even if it is waiting. join then blocks until the feeder has left its loop,
     * so after return it no longer touches the decoder.
     */
    public void stopVideoDecode()
    {
        if(this.isVideoDecodeing)
        {
            // The decode thread waits on its own monitor, so wake it there
            synchronized (decodeVideoThread) {
                this.isVideoDecodeing = false;
                decodeVideoThread.notify();
            }
            try {
                decodeVideoThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * System.nanoTime is monotonic with an arbitrary origin, so the value is only useful for
     * measuring intervals in microseconds.
     */
    protected long systemustime()
    {
        return System.nanoTime()/1000;
    }

    /**
     * Each pass queues at most one input sample, waiting up to 1000 microseconds for an input
     * buffer, then polls output without waiting; passes repeat until a frame with data or output
     * EOS appears. videoLock is held for the whole call.
     */
    public boolean nextVideoFrame(AVFrameData outdata)
    {
        if(sawVideoOutputEOS == true)
            return false;
        synchronized (videoLock) {
            if(videoDecode  != null) {
                while (sawVideoOutputEOS == false) {
                    // After input EOS only draining is left, so the input step is skipped.
                    if(!sawVideoInputEOS) {
                        int inputBufIndex = videoDecode.dequeueInputBuffer(DEFAULT_TIMEOUT_US);

                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = videoDecode.getInputBuffer(inputBufIndex);
                            dstBuf.clear();
                            int sampleSize = videoExtractor.readSampleData(dstBuf, 0);
                            if (sampleSize < 0) {
                                videoDecode.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawVideoInputEOS = true;
                            } else {
                                long presentationTimeUs = videoExtractor.getSampleTime();
                                videoDecode.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                                videoExtractor.advance();
                            }
                        }
                    }
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufIndex = videoDecode.dequeueOutputBuffer(bufferInfo, 0);
                    if (outputBufIndex >= 0) {
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            sawVideoOutputEOS = true;
                        // Empty buffers, such as a bare EOS buffer, are released and not returned;
                        // the loop condition then sees EOS and the method returns false.
                        if (bufferInfo.size != 0) {
                            outdata.pts = bufferInfo.presentationTimeUs;
                            ByteBuffer yuv_data = videoDecode.getOutputBuffer(outputBufIndex);
                            outdata.data = new byte[bufferInfo.size];
                            yuv_data.get(outdata.data);
                            outdata.colorFormat = videoInfo.videoColorFormat;
                            yuv_data.clear();
                            videoDecode.releaseOutputBuffer(outputBufIndex, false);
                            return true;
                        }
                        videoDecode.releaseOutputBuffer(outputBufIndex, false);
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        videoFormat = videoDecode.getOutputFormat();
                        try {
                            videoInfo.videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                            videoInfo.videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            videoInfo.stride = videoFormat.getInteger(MediaFormat.KEY_STRIDE);
                            videoInfo.videoColorFormat = videoFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                            videoInfo.cropLeft = videoFormat.getInteger(KEY_CROP_LEFT);
                            videoInfo.cropRight = videoFormat.getInteger(KEY_CROP_RIGHT);
                            videoInfo.cropTop = videoFormat.getInteger(KEY_CROP_TOP);
                            videoInfo.cropBottom = videoFormat.getInteger(KEY_CROP_BOTTOM);
                            videoInfo.videoWidth = videoInfo.cropRight - videoInfo.cropLeft + 1;
                            videoInfo.videoHeight = videoInfo.cropBottom - videoInfo.cropTop + 1;
                        }
                        catch (Exception e)
                        {
                            videoInfo.cropLeft = 0;
                            videoInfo.cropRight = videoInfo.videoWidth;
                            videoInfo.cropTop = 0;
                            videoInfo.cropBottom = videoInfo.videoHeight;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same feed-and-drain loop as nextVideoFrame for the audio decoder, under audioLock. Besides
     * data and pts it sets outdata.length to the number of decoded PCM bytes.
     */
    public boolean nextAudioFrame(AVFrameData outdata)
    {
        if(sawAudioOutputEOS == true)
            return false;
        synchronized (audioLock) {
            if(audioDecode != null) {
                while (sawAudioOutputEOS == false) {
                    if(sawAudioInputEOS == false) {
                        int inputBufIndex = audioDecode.dequeueInputBuffer(DEFAULT_TIMEOUT_US);

                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = audioDecode.getInputBuffer(inputBufIndex);
                            dstBuf.clear();
                            int sampleSize = audioExtractor.readSampleData(dstBuf, 0);
                            if (sampleSize < 0) {
                                audioDecode.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawAudioInputEOS = true;
                            } else {
                                long presentationTimeUs = audioExtractor.getSampleTime();
                                audioDecode.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                                audioExtractor.advance();
                            }
                        }
                    }
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int outputBufIndex = audioDecode.dequeueOutputBuffer(bufferInfo, 0);
                    if (outputBufIndex >= 0) {
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            sawAudioOutputEOS = true;
                        if (bufferInfo.size != 0) {
                            ByteBuffer pcm_data = audioDecode.getOutputBuffer(outputBufIndex);
                            outdata.data = new byte[bufferInfo.size];
                            pcm_data.get(outdata.data);
                            outdata.length = bufferInfo.size;
                            outdata.pts = bufferInfo.presentationTimeUs;
                            pcm_data.clear();
                            audioDecode.releaseOutputBuffer(outputBufIndex, false);
                            return true;
                        }
                        audioDecode.releaseOutputBuffer(outputBufIndex, false);
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        audioFormat = audioDecode.getOutputFormat();
                        // The decoder's output format replaces the container values, so later
                        // conversions use the rate and channel count of the PCM actually produced.
                        videoInfo.audioChannels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        videoInfo.audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        // When the decoder does not report a bit-width key the output is taken to
                        // be 16-bit.
                        videoInfo.is16Bit = audioFormat.containsKey("bit-width") ? audioFormat.getInteger("bit-width") == 16 : true;
                    }
                }
            }
        }
        return false;
    }

    // Resamples 16-bit PCM by nearest-sample picking and maps channels; returns the output length
    private int audioConvert(AVFrameData in,int src_sample_rate,int src_channels,int dst_sample_rate,int dst_channels,AVFrameData out)
    {
        // Example: 48000 Hz to 24000 Hz stereo gives ratio 0.5, so a 4000-byte input yields 2000
        // bytes of output.
        double ratio =  (double)dst_sample_rate / src_sample_rate;
        int output_len0 = (int)(in.data.length * ratio * dst_channels / src_channels);
        // Rounds down to whole frames of two bytes per channel: a raw length of 2003 with two
        // channels becomes 2003 / 2 / 2 = 500 frames, which is 2000 bytes.
        int output_len = output_len0 / dst_channels / 2 * dst_channels * 2;
        // With no output frame only the size is computed.
        if(out == null)
            return output_len;
        // An existing array of exactly the right length is reused; otherwise a new one is
        // allocated.
        if(out.data == null || out.data.length != output_len)
        {
            out.data = new byte[output_len];
        }
        int in_samples = in.data.length / src_channels / 2;
        int out_samples = out.data.length / dst_channels / 2;
        for(int n = 0;n<out_samples;n++)
        {
            // Nearest earlier source frame, with no interpolation: at ratio 0.5, output frame 10
            // takes source frame 20.
            int nn = (int)(n / ratio);
            for (int idx = 0; idx < dst_channels; idx++) {
                // idx modulo src_channels maps channels: stereo to mono keeps the first channel,
                // and mono to stereo copies the single channel into both.
                int src0_idx = (nn * src_channels + (idx % src_channels)) * 2;
                int dst_idx = (n * dst_channels + idx) * 2;

                // Writes that would run past either array are skipped, leaving those output bytes
                // unchanged.
                if( (src0_idx+1) < in.data.length && (dst_idx+1) < out.data.length) {
                    out.data[dst_idx] = in.data[src0_idx];
                    out.data[dst_idx + 1] = in.data[src0_idx + 1];
                }
            }
        }
        return output_len;
    }

    /**
     * Returns false at audio EOS; otherwise returns the next frame, converted in place when its
     * rate or channel count differs from the converter's. The loop runs its body once, since both
     * branches return.
     */
    public boolean nextAudioFrame(VideoInfo converter,AVFrameData outdata)
    {
        for(;;) {
            if (nextAudioFrame(outdata) == false)
                return false;
            else {
                if (videoInfo.audioChannels != converter.audioChannels || videoInfo.audioSampleRate != converter.audioSampleRate) {
                    // cp holds the decoded bytes as input, so audioConvert can put the converted
                    // array into outdata.data.
                    AVFrameData cp = new AVFrameData();
                    cp.data = outdata.data;
                    audioConvert(cp,videoInfo.audioSampleRate,videoInfo.audioChannels,converter.audioSampleRate,converter.audioChannels,outdata);
                }
                return true;
            }
        }
    }
    /**
     * Runs without either lock. The output dequeue waits up to 1000 microseconds per pass. The
     * Image stays valid until the next call, seek or close, which give its buffer back.
     */
    public Image nextVideoFrameImage()
    {
        // Returns null at output EOS or when no decoder is open.
        if(sawVideoOutputEOS == true)
            return null;
        if(videoDecode != null) {
            // Gives the previous Image's buffer back before decoding more, so at most one output
            // buffer is held by the caller.
            if (imageIndex >= 0)
                videoDecode.releaseOutputBuffer(imageIndex, false);
            imageIndex = -1;
            while (sawVideoOutputEOS == false) {
                if(sawVideoInputEOS == false) {
                    int inputBufIndex = videoDecode.dequeueInputBuffer(DEFAULT_TIMEOUT_US);

                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = videoDecode.getInputBuffer(inputBufIndex);
                        dstBuf.clear();
                        int sampleSize = videoExtractor.readSampleData(dstBuf,0 );
                        if(sampleSize < 0)
                        {
                            videoDecode.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawVideoInputEOS = true;
                        }
                        else
                        {
                            long presentationTimeUs = videoExtractor.getSampleTime();
                            videoDecode.queueInputBuffer(inputBufIndex, 0,sampleSize,presentationTimeUs,0);
                            videoExtractor.advance();
                        }
                    }
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Unlike nextVideoFrame, output dequeue waits up to 1000 microseconds per pass.
                int outputBufIndex = videoDecode.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
                if (outputBufIndex >= 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        sawVideoOutputEOS = true;
                    if (bufferInfo.size != 0) {
                        // The buffer is kept rather than released so the Image remains readable;
                        // imageIndex records it for release on the next call.
                        Image yuv_data = videoDecode.getOutputImage(outputBufIndex);
                        imageIndex = outputBufIndex;
                        return yuv_data;
                    }
                    videoDecode.releaseOutputBuffer(outputBufIndex, false);
                }
                else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Only the format is stored here; videoInfo is not refreshed on this path.
                    videoFormat = videoDecode.getOutputFormat();
                }
            }
        }
        return null;
    }

    /**
     * Releasing under videoLock keeps it from overlapping a running nextVideoFrame; the extractor
     * is released after the lock.
     */
    public void closeVideo()
    {
        synchronized (videoLock) {
            if (videoDecode != null) {
                videoDecode.stop();
                videoDecode.release();
                videoDecode = null;
                // The held buffer belonged to the released codec, so its index must not be
                // released again.
                imageIndex = -1;
            }
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
    }

    public void closeAudio()
    {
        synchronized (audioLock) {
            if (audioDecode != null) {
                audioDecode.stop();
                audioDecode.release();
                audioDecode = null;
            }
        }
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
    }

    /**
     * Releases video first, then audio.
     */
    public void close()
    {
        closeVideo();
        closeAudio();
    }

    /**
     * flush returns every buffer to the codec, which invalidates any Image still held, hence
     * imageIndex is reset. SEEK_TO_CLOSEST_SYNC lands on the sync sample nearest usec, so the
     * first decoded frame may come before or after the requested time.
     */
    public void seekVideo(long usec)
    {
        if (videoExtractor != null) {
            if (videoDecode != null)
                videoDecode.flush();
            imageIndex = -1;
            videoExtractor.seekTo(usec, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // Cleared so decoding resumes after a seek even from EOS.
            sawVideoInputEOS = sawVideoOutputEOS = false;
        }
    }
    /**
     * Same as seekVideo for audio: flush, move to the nearest sync sample and clear both EOS
     * flags.
     */
    public void seekAudio(long usec)
    {
        if (audioExtractor != null) {
            if (audioDecode != null)
                audioDecode.flush();
            audioExtractor.seekTo(usec, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            sawAudioInputEOS = sawAudioOutputEOS = false;
        }
    }

    /**
     * Each stream seeks to its own nearest sync sample, so video and audio may resume at different
     * times.
     */
    public void seekFrame(long usec)
    {
        seekVideo(usec);
        seekAudio(usec);
    }

    public boolean hasVideo()
    {
        return videoDecode != null;
    }
    public boolean hasAudio()
    {
        return audioDecode != null;
    }

    /**
     * Reports only the two video EOS flags.
     */
    public String getStatus()
    {
        return "video in=" + sawVideoInputEOS + " out:" + sawVideoOutputEOS;
    }

    public VideoInfo getVideoInfo()
    {
        return this.videoInfo;
    }

    public MediaFormat getAudioFormat()
    {
        return this.audioFormat;
    }
    public MediaFormat getVideoFormat()
    {
        return this.videoFormat;
    }

    /**
     * Format keys read for the crop rectangle; when a decoder's output format lacks them,
     * getInteger throws and the full-frame fallback is used.
     */
    public static final String KEY_CROP_LEFT = "crop-left";
    public static final String KEY_CROP_RIGHT = "crop-right";
    public static final String KEY_CROP_BOTTOM = "crop-bottom";
    public static final String KEY_CROP_TOP = "crop-top";
}

/*
 * Checks MediaReader against Robolectric's media shadows. Helper methods register a raw audio
 * track or an AVC video track of known patterned bytes under a path. Each test opens that path,
 * drains frames through the reader and compares the joined output with the registered bytes. The
 * tests also check the stream facts the reader copies into its VideoInfo, audio conversion to
 * another rate and channel count, the background feeder's start, stop and seek handling, and that
 * opening a file without the requested track fails.
 */
package com.zalbenor.smarttuner.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's media shadows stand in for the device: the extractor hands out the bytes given to
 * addTrack in samples of the decoder's 512-byte input buffers, and the decoder passes them through.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaReaderTest {
    /**
     * Builds patterned bytes so that dropped, repeated or reordered chunks change the output.
     * Since 7 × 256 is a multiple of 256, i * 7 alone would repeat every 256 bytes; adding i / 256
     * makes each block differ. For example, index 300 gives 2100 + 1 = 2101, which casts to the
     * byte 53.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    /**
     * Registers a one-second raw audio track at the path and returns its bytes, so a test can
     * compare them with what the reader yields.
     */
    private static byte[] audioFile(String path, int rate, int channels, int length) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        byte[] data = bytes(length);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
        return data;
    }

    /**
     * Registers a two-second 64×48 video track at 25 frames a second, rotated 90 with stride 64.
     * The crop keys are set only when asked, so the full-frame fallback can be tested too.
     */
    private static byte[] videoFile(String path, boolean crop) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        format.setInteger(MediaFormat.KEY_ROTATION, 90);
        format.setInteger(MediaFormat.KEY_STRIDE, 64);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
        if (crop) {
            // The keys as the decoders name them.
            format.setInteger(MediaFormat.KEY_CROP_LEFT, 2);
            format.setInteger(MediaFormat.KEY_CROP_RIGHT, 62);
            format.setInteger(MediaFormat.KEY_CROP_TOP, 4);
            format.setInteger(MediaFormat.KEY_CROP_BOTTOM, 44);
        }
        byte[] data = bytes(20000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
        return data;
    }

    @Test
    public void audioFramesComeOutInOrderThenTheEnd() {
        byte[] data = audioFile("/media/pcm.wav", 44100, 2, 1200);
        MediaReader reader = new MediaReader();
        assertTrue(reader.openAudio("/media/pcm.wav"));
        assertTrue(reader.hasAudio());
        assertEquals(44100, reader.getVideoInfo().audioSampleRate);
        assertEquals(2, reader.getVideoInfo().audioChannels);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AVFrameData frame = new AVFrameData();
        while (reader.nextAudioFrame(frame)) {
            // Each audio frame's array is sized to exactly its content, so the whole array is the
            // payload.
            assertEquals(frame.data.length, frame.length);
            out.write(frame.data, 0, frame.length);
        }
        assertArrayEquals(data, out.toByteArray());
        assertTrue(reader.getVideoInfo().is16Bit);
        // Once the end is reached, further calls keep returning false rather than restarting.
        assertFalse(reader.nextAudioFrame(frame));
        reader.close();
        assertFalse(reader.hasAudio());
    }

    @Test
    public void audioConvertsToAnotherRateAndChannelCountOrPassesAMatchingFormat() {
        byte[] data = audioFile("/media/stereo.wav", 44100, 2, 512);
        MediaReader reader = new MediaReader();
        assertTrue(reader.openAudio("/media/stereo.wav"));
        VideoInfo mono = new VideoInfo();
        mono.audioSampleRate = 22050;
        mono.audioChannels = 1;
        AVFrameData frame = new AVFrameData();
        assertTrue(reader.nextAudioFrame(mono, frame));
        // 128 stereo frames of 4 bytes become 64 mono samples: every other frame, first channel.
        assertEquals(128, frame.data.length);
        for (int n = 0; n < 64; n++) {
            assertEquals(data[8 * n], frame.data[2 * n]);
            assertEquals(data[8 * n + 1], frame.data[2 * n + 1]);
        }

        // The track already matches the requested 22050 Hz mono. Its 300 bytes fit in a single
        // 512-byte sample, so one frame should carry them unchanged.
        audioFile("/media/same.wav", 22050, 1, 300);
        reader = new MediaReader();
        assertTrue(reader.openAudio("/media/same.wav"));
        assertTrue(reader.nextAudioFrame(mono, frame));
        assertArrayEquals(bytes(300), frame.data);
    }

    @Test
    public void videoFramesComeOutDirectlyOrThroughTheFeederWithTheirFormatAndCrop() {
        byte[] data = videoFile("/media/clip.mp4", true);
        MediaReader reader = new MediaReader();
        assertTrue(reader.openVideo("/media/clip.mp4"));
        VideoInfo info = reader.getVideoInfo();
        assertEquals(25, info.videoFrameRate);
        assertEquals(2000000, info.videoDuration);
        assertEquals(90, info.rotation);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AVFrameData frame = new AVFrameData();
        while (reader.nextVideoFrame(frame)) {
            assertEquals(21, frame.colorFormat);
            out.write(frame.data, 0, frame.data.length);
        }
        assertArrayEquals(data, out.toByteArray());
        assertEquals(64, info.stride);
        assertEquals(62, info.cropRight);
        assertEquals(44, info.cropBottom);
        // The crop edges count inclusively: width is 62 − 2 + 1 = 61 and height is 44 − 4 + 1 =
        // 41.
        assertEquals(61, info.videoWidth);
        assertEquals(41, info.videoHeight);

        // After draining, both the input and output end flags are set; a seek clears them so
        // decoding can run again.
        assertEquals("video in=true out:true", reader.getStatus());
        reader.seekFrame(0);
        assertEquals("video in=false out:false", reader.getStatus());

        // A fresh reader runs the background feeder, and nextVideoFrameDecoded consumes from it;
        // it must yield the same bytes as direct reading.
        MediaReader fed = new MediaReader();
        assertTrue(fed.openVideo("/media/clip.mp4"));
        fed.startVideoDecode();
        out.reset();
        while (fed.nextVideoFrameDecoded(frame)) {
            out.write(frame.data, 0, frame.data.length);
        }
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void withoutCropKeysTheFullFrameIsTheCropAndTheFeederStopsStartsAndOutlastsASeek() throws InterruptedException {
        videoFile("/media/plain.mp4", false);
        MediaReader reader = new MediaReader();
        assertTrue(reader.openVideo("/media/plain.mp4"));
        reader.startVideoDecode();
        AVFrameData frame = new AVFrameData();
        assertTrue(reader.nextVideoFrameDecoded(frame));
        // With no crop keys, the right and bottom edges fall back to the full width and height, 64
        // and 48.
        assertEquals(64, reader.getVideoInfo().cropRight);
        assertEquals(48, reader.getVideoInfo().cropBottom);
        reader.stopVideoDecode();
        assertFalse(reader.isVideoDecodeing());

        // Starting twice in a row must leave a single working feeder, so the following read still
        // gets a frame.
        reader.startVideoDecode();
        reader.startVideoDecode();
        assertTrue(reader.nextVideoFrameDecoded(frame));

        // The feeder has filled the decoder's ten input buffers and waits; the seek's flush
        // empties them. (The extractor stand-in keeps its place.)
        Thread feeder = ReflectionHelpers.getField(reader, "decodeVideoThread");
        // Polls every 5 ms until the feeder blocks, so the seek lands while its input buffers are
        // full.
        while (feeder.getState() != Thread.State.WAITING && feeder.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        reader.seekVideo(0);
        boolean[] next = new boolean[1];
        // The read runs on a daemon thread, so a hang fails through the five-second join instead
        // of stalling the test run. The one-slot array carries the result out of the lambda.
        Thread consumer = new Thread(() -> next[0] = reader.nextVideoFrameDecoded(frame));
        consumer.setDaemon(true);
        consumer.start();
        consumer.join(5000);
        assertTrue("the next frame never came", next[0]);
        reader.stopVideoDecode();
    }

    @Test
    public void aFileWithoutTheTrackOpensNothing() {
        audioFile("/media/voice.wav", 8000, 1, 100);
        videoFile("/media/mute.mp4", false);
        MediaReader reader = new MediaReader();
        // The first file holds only audio and the second only video, so each mismatched open must
        // fail and leave no track open.
        assertFalse(reader.openVideo("/media/voice.wav"));
        assertFalse(reader.openAudio("/media/mute.mp4"));
        assertFalse(reader.hasVideo());
        assertFalse(reader.hasAudio());
        // Closing a reader that opened nothing must not throw.
        reader.close();
    }
}

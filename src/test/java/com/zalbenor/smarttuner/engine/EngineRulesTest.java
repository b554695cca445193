/*
 * Checks the engine's plain rules without a device: key frequencies and ranges, key lookup by
 * frequency, name, index and offset, ShortBuffer appending, FFTToolkit's medians, and
 * MessageLooper's order, clearing and quitting. The looper check drives a real thread, kept in
 * step with latches and a polled wait.
 */
package com.zalbenor.smarttuner.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalbenor.smarttuner.utils.FFTToolkit;

import org.junit.Test;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EngineRulesTest {
    private static VoiceValue key(String name) {
        return VoiceValue.getVoiceValueByName(name);
    }

    @Test
    public void voiceValuesAreTheEqualTemperedKeysWithMeetingRanges() {
        assertEquals(88, VoiceValue.getVoiceValueVector().size());
        assertEquals(27.5f, key("A0").freq, 0.001f);
        assertEquals(440f, key("A4").freq, 0.001f);
        assertEquals(4186.01f, key("C8").freq, 0.01f);
        // A4's range ends half a semitone up, at 440 * 2^(1/24), about 452.89 Hz.
        assertEquals(440 * Math.pow(2, 1 / 24.0), key("A4").max_freq, 0.001);
        for (int i = 1; i < 88; i++) {
            // A delta of 0 demands exact equality; both bounds come from semitoneFreq on the same
            // double, i - 0.5.
            assertEquals(VoiceValue.getVoiceValueByIndex(i - 1).max_freq, VoiceValue.getVoiceValueByIndex(i).min_freq, 0f);
        }

        assertSame(key("A4"), VoiceValue.getFreq(440));
        // 452.8 Hz is still below A4's upper bound of about 452.89.
        assertSame(key("A4"), VoiceValue.getFreq(452.8f));
        // Ranges include their lower bound and exclude their upper one, so A4's upper bound
        // already belongs to #A4.
        assertSame(key("#A4"), VoiceValue.getFreq(key("A4").max_freq));
        assertSame(key("A0"), VoiceValue.getFreq(key("A0").min_freq));
        assertNull(VoiceValue.getFreq(key("A0").min_freq - 0.01f));
        // C8's upper bound is excluded like every other, and no key lies above it.
        assertNull(VoiceValue.getFreq(key("C8").max_freq));

        assertEquals(-1, VoiceValue.getVoiceValueIndex(null));
        assertEquals(48, VoiceValue.getVoiceValueIndex(key("A4")));
        assertNull(VoiceValue.getVoiceValueByIndex(-1));
        assertNull(VoiceValue.getVoiceValueByIndex(88));
        // Names put the sharp first, as in #A4; the other spelling finds nothing.
        assertNull(VoiceValue.getVoiceValueByName("A#4"));
    }

    @Test
    public void offsetsCountTwoPerWhiteKeyWithGapsWhereNoBlackKeyLies() {
        String[] names = {"A0", "#A0", "B0", "C1", "#C1", "E1", "F1", "C8"};
        int[] offsets = {0, 1, 2, 4, 5, 8, 10, 102};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], offsets[i], VoiceValue.getVoiceValueOffset(key(names[i])));
        }
        for (VoiceValue value : VoiceValue.getVoiceValueVector()) {
            assertSame(value, VoiceValue.getVoiceValueByOffset(VoiceValue.getVoiceValueOffset(value)));
        }
        // 3 lies between B0 and C1, 9 between E1 and F1, 93 between E7 and F7; -1 and 103 lie
        // outside A0's 0 and C8's 102.
        for (int gap : new int[] {-1, 3, 9, 93, 103}) {
            assertNull(VoiceValue.getVoiceValueByOffset(gap));
        }
    }

    @Test
    public void shortBufferAppendsFromTheStartAndIgnoresEmptyReads() {
        ShortBuffer buffer = new ShortBuffer(8);
        buffer.push(new short[] {1, 2, 3}, 2);
        // A length of 0 and a negative read result both add nothing, so 9 never reaches the
        // buffer.
        buffer.push(new short[] {9}, 0);
        buffer.push(new short[] {9}, -3);
        buffer.push(new short[] {4, 5}, 2);
        assertEquals(4, buffer.length());
        assertArrayEquals(new short[] {1, 2, 4, 5}, java.util.Arrays.copyOf(buffer.value(), 4));
        buffer.clear();
        assertEquals(0, buffer.length());
        // After clear, the next push writes from index 0 again.
        buffer.push(new short[] {7}, 1);
        assertEquals(7, buffer.value()[0]);
    }

    @Test
    public void medianIsTheMiddleValueAndBytesCountUnsigned() {
        FFTToolkit fft = FFTToolkit.instance();
        assertEquals(5, fft.medD(new Vector<Double>(List.of(5.0))), 0);
        assertEquals(2, fft.medD(new Vector<Double>(List.of(3.0, 1.0, 2.0))), 0);
        // As signed bytes, 200 and 150 are -56 and -106, whose median would be -56; 150 is the
        // middle only when bytes count from 0 to 255.
        assertEquals(150, fft.medB(new Vector<Byte>(List.of((byte) 200, (byte) 150, (byte) 10))), 0);
    }

    /** Records the types it handles; type 0 blocks until released, type 1 posts type 2 itself. */
    private static class RecordingLooper extends MessageLooper {
        /**
         * Written on the looper's thread and read on the test's, hence a thread-safe list.
         */
        final List<Integer> handled = new CopyOnWriteArrayList<Integer>();
        final CountDownLatch blocking = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        volatile Thread thread;

        @Override
        public void handle(int type, WorkData data) throws InterruptedException {
            thread = Thread.currentThread();
            if (type == 0) {
                blocking.countDown();
                release.await();
            }
            handled.add(type);
            if (type == 1) {
                // Posted from inside handle on the loop's own thread, so post must return at once;
                // type 2 runs after type 1 returns.
                post(2, data, false);
            }
        }
    }

    private static void awaitHandled(RecordingLooper looper, Integer... types) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!looper.handled.equals(List.of(types)) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(List.of(types), looper.handled);
    }

    @Test
    public void looperHandlesInOrderAndClearingDropsWaitingMessages() throws InterruptedException {
        RecordingLooper looper = new RecordingLooper();
        assertTrue(looper.isRunning());
        looper.post(0, null, false);
        // Once type 0 has signalled, it has already left the queue, so the posts below wait behind
        // it.
        assertTrue(looper.blocking.await(5, TimeUnit.SECONDS));
        looper.post(3, null, false);
        looper.post(4, null, false);
        // clearPending drops 3 and 4, which are still waiting, so only 0, 5, 1 and the 2 that 1
        // posts are handled.
        looper.post(5, null, true);
        looper.post(1, null, false);
        looper.release.countDown();
        awaitHandled(looper, 0, 5, 1, 2);

        looper.quit();
        // quit clears the flag before it returns, without waiting for the thread.
        assertFalse(looper.isRunning());
        looper.thread.join(5000);
        assertFalse(looper.thread.isAlive());
    }
}

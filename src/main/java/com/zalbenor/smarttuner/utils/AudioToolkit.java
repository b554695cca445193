package com.zalbenor.smarttuner.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioToolkit
{
	// singleton instance
	private static AudioToolkit _instance = new AudioToolkit();

	private volatile AudioRecord audioRecord = null;
	private boolean bSleeping = false;

	private AudioToolkit() {};

	// get the singleton instance
	public static AudioToolkit instance()
	{
		return _instance;
	}

	/**
	 * Opens and starts the microphone capture. audioSource is a MediaRecorder.AudioSource value.
	 * Returns the sample rate, or 0 or less when no recorder can be had (no permission, no device,
	 * an unsupported format).
	 */
	public synchronized int captureOpen(int sampleRate, boolean is16Bit, boolean isStereo, int audioSource)
	{
		int channel = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int encoding = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		int minSize = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
		if (minSize <= 0)
		{
			return minSize;
		}

		AudioRecord record = null;
		try
		{
			record = new AudioRecord(audioSource, sampleRate, channel, encoding, minSize * 2);
		}
		catch (IllegalArgumentException | SecurityException e)
		{
			return 0;
		}

		if (record.getState() != AudioRecord.STATE_INITIALIZED)
		{
			record.release();
			return 0;
		}

		record.startRecording();
		audioRecord = record;
		bSleeping = false;
		return sampleRate;
	}

	/**
	 * Reads up to buffer.length samples; returns how many were read, or a negative error code.
	 */
	public int captureReadShortBuffer(short[] buffer, boolean blocking)
	{
		AudioRecord record = audioRecord;
		if (record == null)
		{
			return 0;
		}

		return record.read(buffer, 0, buffer.length, blocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING);
	}

	public synchronized void captureClose()
	{
		if (audioRecord != null)
		{
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
		bSleeping = false;
	}

	/**
	 * Stops a running capture and remembers it, so that restoreFromSleep starts it again.
	 */
	public synchronized void saveToSleep()
	{
		if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
		{
			audioRecord.stop();
			bSleeping = true;
		}
	}

	public synchronized void restoreFromSleep()
	{
		if (bSleeping && audioRecord != null)
		{
			audioRecord.startRecording();
		}
		bSleeping = false;
	}
}

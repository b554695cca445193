/*
 * Turns microphone input into a tuner display: a capture thread cuts 2048-sample frames, and a
 * message loop analyses each new frame and redraws a SurfaceHolder. RecordThread publishes every
 * frame as a new array in timeData, and doTunning spots a new frame by comparing that reference
 * with lastTimeData, so each frame is analysed at most once. A frame that is loud enough, and
 * louder than the previous one in mean or peak, goes through an FFT, peak picking, harmonic
 * grouping and a noise test. An accepted pitch is stored in workData as a frequency and a nearest
 * VoiceValue, and the drawing stacks an offset meter, a rotating note dial and a spectrum or
 * waveform pane. open() must run before play(), resume() or stop() can post anything, and close()
 * ends both the loop and the capture.
 */
package com.zalbenor.smarttuner.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

import com.zalbenor.smarttuner.utils.AudioToolkit;
import com.zalbenor.smarttuner.utils.FFTToolkit;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Analysis and drawing run on the looper's thread inside doTunning, while capture runs on
 * RecordThread; the two meet through timeData.
 */
public class TunerEngine
{
	/**
	 * Samples per frame and also the FFT length, so each frequency bin spans sampleRate/2048 Hz,
	 * about 5.383 Hz at 11025 Hz.
	 */
	public static final int INP_BUFFER_SIZE = 2048;
	/**
	 * The N parameter of getPeakValues shadows this constant and means a bin limit there.
	 */
	public static final int N = 2048;
	/**
	 * Replaced as a whole by RecordThread, never filled in place, so a reader that copies the
	 * reference holds a frame that no longer changes.
	 */
	protected FFTToolkit.PlexData[] timeData = null;
	/**
	 * Frame last analysed by doTunning. Both fields start null and compare equal, so nothing is
	 * analysed until the first frame is published.
	 */
	protected FFTToolkit.PlexData[] lastTimeData = null;
	protected MessageLooper renderLooper = null;
	/**
	 * Shared by the control methods and the looper handler; its renderOnce and outputOver flags
	 * decide whether doTunning reposts itself.
	 */
	protected WorkData workData = new WorkData();
	protected SurfaceHolder surfaceHolder = null;
	protected Context context = null;
	/**
	 * Requested capture rate in Hz, also used by CalculateFreq, DrawFreq and DrawTimeWave to
	 * convert between bins and Hz.
	 */
	protected int sampleRate = 11025;
	protected DrawMode drawMode = DrawMode.FREQ_WAV;
	
	/**
	 * Gate on the mean absolute sample value from getPowerByTime; a frame is analysed only if this
	 * or maxPowerThreshold is exceeded.
	 */
	protected float avgPowerThreshold = 300;
	/**
	 * Gate on the largest absolute sample value of a frame, in the same 16-bit sample units.
	 */
	protected float maxPowerThreshold = 2000;
	/**
	 * Each Draw method replaces its pane field with a copy scaled to its rectangle, so scaling is
	 * repeated only when that rectangle changes size.
	 */
	protected Bitmap paneOffset = null;
	protected Bitmap paneWave = null;
	protected Bitmap paneTone = null;
	protected Bitmap paneBackground = null;
	protected Typeface typeface = null;
	
	public TunerEngine(Context context)
	{
		this.context = context;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Uses densityDpi with 160 dpi as the one-to-one baseline and truncates toward zero; 20 dp at
	 * 480 dpi gives 60 px.
	 */
	protected int getPixelsFromDp(double dp)
	{
		double dpi = getContext().getResources().getDisplayMetrics().densityDpi;
		return (int) (dp*dpi/160);
	}
	
	protected double getDpFromPixels(int pixel)
	{
		double dpi = getContext().getResources().getDisplayMetrics().densityDpi;
		return (double)pixel * 160 / dpi;
	}
	
	public SurfaceHolder getSurfaceHolder()
	{
		return surfaceHolder;
	}
	
	/**
	 * Synchronized on the same monitor as the body of doTunning, so a holder change waits until an
	 * analysis and draw in progress finishes.
	 */
	public synchronized void setSurfaceHolder(SurfaceHolder surfaceHolder)
	{
		this.surfaceHolder = surfaceHolder;
	}
	
	public Bitmap getPaneTone()
	{
		return paneTone;
	}

	public void setPaneTone(Bitmap paneTone)
	{
		this.paneTone = paneTone;
	}

	public Bitmap getPaneWave()
	{
		return paneWave;
	}

	public void setPaneWave(Bitmap paneWave)
	{
		this.paneWave = paneWave;
	}

	public Bitmap getPaneOffset()
	{
		return paneOffset;
	}

	public void setPaneOffset(Bitmap paneOffset)
	{
		this.paneOffset = paneOffset;
	}

	public Bitmap getPaneBackground()
	{
		return paneBackground;
	}

	public void setPaneBackground(Bitmap paneBackground)
	{
		this.paneBackground = paneBackground;
	}

	public Typeface getTypeface()
	{
		return typeface;
	}

	public void setTypeface(Typeface typeface)
	{
		this.typeface = typeface;
	}

	/**
	 * Turns a stream of short reads into whole 2048-sample frames and publishes each one through
	 * timeData.
	 */
	protected class RecordThread extends Thread 
	{
		/**
		 * Volatile so that finishRecord(), called from another thread, is seen by the loop in
		 * run().
		 */
		private volatile boolean bRunning = false;
		
		/**
		 * A Thread can be started only once, so open() creates a new RecordThread when none runs.
		 */
		public void beginRecord()
		{
			start();
		}
	
		@Override
		public void run()
		{
			short buffer[] = new short[INP_BUFFER_SIZE];
			// Collects reads of varying length until a whole frame is available; it is made twice
			// the frame size.
			ShortBuffer shortBuffer = new ShortBuffer(INP_BUFFER_SIZE * 2);
			
			// When opening returns a rate of zero or less the loop is skipped, but captureClose()
			// still runs at the end.
			int rate = AudioToolkit.instance().captureOpen(sampleRate, true, false, 1);
			if (rate <= 0)
			{
				bRunning = false;
			}
			else
			{
				bRunning = true;
			}
			
			while (bRunning)
			{
				int len = AudioToolkit.instance().captureReadShortBuffer(buffer, true);
				shortBuffer.push(buffer, len);
				
				// A frame is cut only once at least 2048 samples are held; with reads of 1000
				// samples, the third read triggers it.
				if (shortBuffer.length() >= INP_BUFFER_SIZE)
				{
					// A new array for each frame keeps the published frame from being written
					// again; real part and distance both take the raw sample and the imaginary
					// part is zero.
					FFTToolkit.PlexData[] tmpBuffer = new FFTToolkit.PlexData[INP_BUFFER_SIZE];
					initialize(tmpBuffer);
					
					for (int i = 0; i < INP_BUFFER_SIZE; i++)
					{
						tmpBuffer[i].realPart = shortBuffer.value()[i];
						tmpBuffer[i].imaginaryPart = 0;
						tmpBuffer[i].distance = shortBuffer.value()[i];
					}
					
					shortBuffer.clear();
					// This reference assignment is what doTunning compares against lastTimeData to
					// detect a new frame.
					timeData = tmpBuffer;
				}
			}
			
			AudioToolkit.instance().captureClose();
		}
		
		/**
		 * Only requests the stop: the thread ends after its current read and then closes the
		 * capture, so it may still be alive when this returns, which open() checks with isAlive().
		 */
		public void finishRecord()
		{
			bRunning = false;
		}
	}
	
	/**
	 * Selects the bottom pane in DrawPanel: FREQ_WAV draws the spectrum, any other value draws the
	 * time-domain waveform.
	 */
	public enum DrawMode
	{
		TIME_WAV,
		FREQ_WAV,
	};
	
	/**
	 * Messages travel through the looper as ordinal() values and are mapped back with
	 * values()[type], so the declaration order is the message numbering; kMsgPauseAck has no case
	 * of its own and falls to default.
	 */
	public enum WorkType
	{
		kMsgTunning,
		kMsgPause,
		kMsgResume,
		kMsgPauseAck,
		kMsgTunningDone,
	};
	
	protected RecordThread recordThread = null;
	/**
	 * freq holds the last accepted pitch in Hz and survives frames that fail the acceptance tests;
	 * avgPower and maxPower keep the last frame's levels so the next frame can be compared with
	 * them; info is shown only while voiceValue is null.
	 */
	protected class WorkData extends MessageLooper.WorkData
	{
		public float freq = 0;
		public float avgPower = 0;
		public float maxPower = 0;
		public VoiceValue voiceValue = null;
		public boolean renderOnce = false;
		public boolean outputOver = false;
		public String info = null;
	}
	
	/**
	 * Starts a capture thread only when none is alive and a looper only when none exists, so
	 * repeated calls are harmless. Nothing is posted here, so the first kMsgTunning must come from
	 * play() or resume(). Always returns true.
	 */
	public boolean open() throws InterruptedException
	{
		// onStart opens again after onPause only stopped the engine: the running capture is kept.
		if (recordThread == null || !recordThread.isAlive())
		{
			recordThread = new RecordThread();
			recordThread.beginRecord();
		}
		
		// Built once and kept across stop and resume; the handler passes the looper itself to
		// doTunning so each step can repost the next one.
		if (renderLooper == null)
		{
			renderLooper = new MessageLooper()
			{
				@Override
				public void handle(int type, MessageLooper.WorkData pData) throws InterruptedException
				{
					TunerEngine.WorkData work = (TunerEngine.WorkData)pData;
					
					// A type outside the enum range throws ArrayIndexOutOfBoundsException here.
					WorkType msgType = WorkType.values()[type];
								
					switch (msgType)
					{
					case kMsgTunning:
					{
						doTunning(work, this);
					}
						break;
					// Posted by close(); once outputOver is set, doTunning stops reposting and the
					// chain ends.
					case kMsgTunningDone:
					{
						work.outputOver = true;
					}
						break;
					// Posted by stop(); the flag is set on the looper thread, unlike pause(),
					// which sets it from the caller's thread.
					case kMsgPause:
					{
						work.renderOnce = true;
						post(WorkType.kMsgPauseAck.ordinal(), null, true);
					}
						break;
					// Clears both stop flags and restarts the self-reposting chain.
					case kMsgResume:
					{
						work.renderOnce = false;
						work.outputOver = false;
						
						post(WorkType.kMsgTunning.ordinal(), work,  false);
					}
						break;
					default:
					break;
					}
				}
			};
		}
		
		return true;
	}
	
	/**
	 * Posts kMsgTunningDone before quit() so the handler sets outputOver and doTunning stops
	 * reposting; the capture thread is only signalled and may still be closing its capture when
	 * this returns.
	 */
	public synchronized void close() throws InterruptedException
	{
		if (renderLooper != null)
		{
			// make sure the renderer process thread quit completed
			renderLooper.post(WorkType.kMsgTunningDone.ordinal(), workData, true);
			
			renderLooper.quit();
			renderLooper = null;
		}
		
		if (recordThread!=null)
		{
			recordThread.finishRecord();
			
			recordThread = null;
		}
	}
	
	public DrawMode getDrawMode()
	{
		return drawMode;
	}

	public void setDrawMode(DrawMode drawMode)
	{
		this.drawMode = drawMode;
	}
	
	public float getMaxPowerThreshold()
	{
		return maxPowerThreshold;
	}

	public void setMaxPowerThreshold(float maxPowerThreshold)
	{
		this.maxPowerThreshold = maxPowerThreshold;
	}

	public float getAvgPowerThreshold()
	{
		return avgPowerThreshold;
	}

	public void setAvgPowerThreshold(float avgPowerThreshold)
	{
		this.avgPowerThreshold = avgPowerThreshold;
	}

	/**
	 * A new array of objects holds only nulls, so each slot gets its own PlexData before use.
	 */
	protected void initialize(FFTToolkit.PlexData[] pData)
	{
		for (int i = 0; i < pData.length; i++)
		{
			pData[i] = new FFTToolkit.PlexData();
		}
	}
	
	/**
	 * One step of the render loop: snapshot the frame, analyse and draw it only if it is new, then
	 * repost unless paused or closed. If no new frame has arrived, the step just posts itself
	 * again.
	 */
	protected void doTunning(WorkData pData, MessageLooper pLooper) throws InterruptedException
	{
		synchronized(this)
		{
			// snapshot, the record thread replaces the buffer concurrently
			FFTToolkit.PlexData[] timeData = this.timeData;
			
			if (timeData != lastTimeData)
			{
				lastTimeData  = timeData;
				
				FFTToolkit.PlexData[] freqData = new FFTToolkit.PlexData[timeData.length];
				FFTToolkit.PlexData[] tempData = new FFTToolkit.PlexData[timeData.length];
				initialize(freqData);
				initialize(tempData);
				FFTToolkit.FreqInfo freqInfo = new FFTToolkit.FreqInfo();
				
				// The previous levels are saved here because getPowerByTime overwrites them in
				// pData.
				float maxPower = pData.maxPower;
				float avgPower = pData.avgPower;
				
				//Power calculation in time
				getPowerByTime(pData, timeData);
				
				// For example, with threshold 300, a mean of 250 followed by 400 runs the FFT,
				// while a steady or fading note keeps the earlier pitch. When the FFT is skipped,
				// freqData stays all zero for the drawing.
				if (pData.avgPower > avgPowerThreshold || pData.maxPower > maxPowerThreshold)
				{
					// if power become loud, calculate the freq
					if (maxPower < pData.maxPower || avgPower < pData.avgPower)
					{
						FFTToolkit.instance().KbFFT(timeData, freqData, tempData, 0, 0);
						
						CalculateFreq(pData, freqData, freqInfo);
					}
				}
				
				// Drawn for every new frame, whether or not the pitch was recomputed.
				DrawPanel(pData, timeData, freqData, freqInfo);	
			}
			
			// renderOnce, set by pause or stop, or outputOver, set by close, ends the chain after
			// this step.
			if (!pData.renderOnce && !pData.outputOver)
			{
				pLooper.post(WorkType.kMsgTunning.ordinal(), pData, false);
			}
		}
	}
	
	public void play() throws InterruptedException
	{
		resume();		
	}
	
	public boolean isPaused()
	{
		return workData.renderOnce;
	}
	
	public boolean isRunning()
	{
		MessageLooper looper = renderLooper;
		return (looper != null && looper.isRunning());
	}
	
	/**
	 * Sets the flag from the caller's thread, so the step already running still finishes before
	 * the chain ends; without a looper nothing changes.
	 */
	public void pause() throws InterruptedException
	{
		if (renderLooper != null)
		{
			workData.renderOnce = true;
		}
	}
	
	/**
	 * Posts a new kMsgTunning, which restarts the chain ended by pause() or stop(); without a
	 * looper only the flag is cleared.
	 */
	public void resume() throws InterruptedException
	{
		workData.renderOnce = false;
		
		// re-trigger the process, NOTE: it has existed in the message loop if NOT close() ever called
		MessageLooper looper = renderLooper;
		if (looper != null)
		{
			looper.post(WorkType.kMsgTunning.ordinal(), workData, false);
		}
	}
	
	public void rewind() throws InterruptedException
	{
		workData.renderOnce = false;
		
		// re-trigger the process, NOTE: it has existed in the message loop if NOT close() ever called
		MessageLooper looper = renderLooper;
		if (looper != null)
		{
			looper.post(WorkType.kMsgTunning.ordinal(), workData, false);
		}
	}
	
	/**
	 * Pauses through the looper: the kMsgPause handler sets renderOnce and then posts
	 * kMsgPauseAck.
	 */
	public void stop() throws InterruptedException
	{
		MessageLooper looper = renderLooper;
		if (looper != null)
		{
			looper.post(WorkType.kMsgPause.ordinal(), workData, false);
		}
	}
	
	/**
	 * Redraws on the caller's thread with no spectrum, so in FREQ_WAV mode the bottom pane shows
	 * only its background and axis.
	 */
	public void refreshView()
	{
		DrawPanel(workData, timeData, null, null);
	}
	
	/**
	 * Scans bins 1 to N-2 with two states. While searching (st==1), a bin above 3*offset that is
	 * higher than both neighbours opens a peak. Inside a peak (st==0), the peak follows any higher
	 * bin and is added to vector once a bin drops below offset. Each index is the sub-bin position
	 * that get_peak_x gives for the three bins around the top, so vector is in rising bin order. A
	 * peak still open at N-2 is not added. Returns the largest added distance, or 0 if none was
	 * added.
	 */
	protected float getPeakValues(FFTToolkit.PlexData[] freqData, int N, float avg, float offset, float max, Vector<FFTToolkit.PeakValue> vector)
	{
		int st = 1;
		FFTToolkit.PeakValue peakValue = null;
		float maxDistance = 0;
		
		for (int i = 1; i < N - 1; i++)
		{
			if (st==1)
			{
				// With offset 100, a local maximum of 350 opens a peak, but one of 250 does not.
				if (freqData[i].distance - 3 * offset > 0)
				{
					if (freqData[i].distance > freqData[i - 1].distance && freqData[i].distance > freqData[i + 1].distance)
					{
						st = 0;
				
						peakValue = new FFTToolkit.PeakValue();
						peakValue.distance = freqData[i].distance;
						peakValue.index = FFTToolkit.instance().get_peak_x(i-1, i, i+1, freqData[i - 1].distance, freqData[i].distance, freqData[i + 1].distance);
						peakValue.count = 0;
					}
				}
			}
			else
			{
				if (peakValue != null && freqData[i].distance > peakValue.distance)
				{
					peakValue.distance = freqData[i].distance;
					peakValue.index = FFTToolkit.instance().get_peak_x(i-1, i, i+1, freqData[i - 1].distance, freqData[i].distance, freqData[i + 1].distance);
				}
				
				// Only a drop below offset, not below 3*offset, closes a peak, so two maxima whose
				// dip stays above offset merge into one peak that keeps the higher top.
				if (freqData[i].distance < offset)
				{
					if (peakValue != null)
					{
						vector.add(peakValue);
						
						if (peakValue.distance > maxDistance)
						{
							maxDistance = peakValue.distance;
						}
					}
					
					st = 1;
				}
			}
		}
		
		return maxDistance;
	}
	
	/**
	 * Measures mean and peak absolute sample value, not squared energy: samples 100, -300, 200,
	 * -400 give avgPower 250 and maxPower 400.
	 */
	protected double getPowerByTime(WorkData pData, FFTToolkit.PlexData[] timeData)
	{
		pData.maxPower = 0;
		pData.avgPower = 0;
		
		for (int i = 0; i < timeData.length; i++)
		{
			float distance = Math.abs(timeData[i].realPart);
			
			pData.avgPower += distance;
			if (distance > pData.maxPower)
			{
				pData.maxPower = distance;
			}
		}
		
		pData.avgPower /= timeData.length;
		
		return pData.avgPower;
	}
	
	/**
	 * Returns a fundamental as a bin position. An empty vector makes elementAt(0) throw, so
	 * callers must pass at least one peak, as CalculateFreq does. The first strongest peak decides
	 * the path: above max/5 it is paired with a lower peak, otherwise peaks are grouped into
	 * harmonic families.
	 */
	protected float getFreq(Vector<FFTToolkit.PeakValue> vector, float min, float max)
	{
		float maxDistance = 0;
		FFTToolkit.PeakValue peakValue = null;
		int peakIndex = 0;
		
		for (int i = 0; i < vector.size(); i++)
		{
			peakValue = vector.elementAt(i);
			
			if (peakValue.distance > maxDistance)
			{
				maxDistance = peakValue.distance;
				peakIndex = i;
			}
		}
		
		peakValue = vector.elementAt(peakIndex);

		// With the defaults, max is about 1003.1 bins, so this path covers a strongest peak above
		// about 200.6 bins, roughly 1080 Hz.
		if (peakValue.index > max/5)
		{
			// Only lower peaks are tried, lowest first, and each must exceed one eighth of the
			// strongest; the first maxdiv result above a third of that lower peak's position is
			// returned.
			for (int i = 0; i < peakIndex; i++)
			{
				FFTToolkit.PeakValue v = vector.elementAt(i);
				if (v.distance > peakValue.distance / 8)
				{
					float value = FFTToolkit.instance().maxdiv(v.index, peakValue.index, min);
					
					if (value > v.index/3)
					{
						return value;
					}
				}
			}
			
			return peakValue.index;
		}
		
		// Each family is keyed by the integer part of its base position and collects count, minNum
		// and pa, the summed magnitudes of its members; a peak's key names the family it joined,
		// and zero means it has not been placed.
		Map<Integer, FFTToolkit.MaxValue> dataMap = new HashMap<Integer, FFTToolkit.MaxValue>();
		// The last peak never starts a family of its own, though it can join one as v2.
		for (int i = 0; i < vector.size()-1; i++)
		{
			FFTToolkit.PeakValue v1 = vector.elementAt(i);
			FFTToolkit.MaxValue maxValue = null;
			
			// must more than 30Hz(minimum freq) and it is never combine into other key
			if (v1.index >= min && v1.key<=0)
			{
				// comvalue may be divided by 2 to 5 below, and later v2 peaks are then compared
				// with the reduced base.
				float comvalue = v1.index;
				int index = i+1;
				
				while (index < vector.size())
				{
					FFTToolkit.PeakValue v2 = vector.elementAt(index);
								
					// do Harmonic multiple calculate try
					float maxdiv = FFTToolkit.instance().maxdiv(comvalue, v2.index, min);
					// A delta within 10% of comvalue means maxdiv came back near comvalue itself,
					// and v2 joins the family based there.
					float delta = maxdiv - comvalue;
					
					// 基音与泛音
					if (Math.abs(delta * 1.0) / comvalue < 0.1)
					{
						if (!dataMap.containsKey((int)comvalue))
						{
							maxValue = new FFTToolkit.MaxValue();
							maxValue.index = comvalue;
							maxValue.count = 2;
							maxValue.minNum = (int)(v2.index / comvalue);
							maxValue.pa = v1.distance + v2.distance;
							
							v1.key = (int)comvalue;
							v2.key = (int)comvalue;
							
							dataMap.put((int)comvalue, maxValue);
						}
						else
						{
							maxValue = dataMap.get((int)comvalue);
							maxValue.count++;
							v1.key = (int)comvalue;
							v2.key = (int)comvalue;
							
							if (maxValue.minNum < (int)(v1.index / comvalue))
							{
								maxValue.minNum = (int)(v1.index / comvalue);
							}
							
							maxValue.pa += v2.distance;
						}
					}
					else if (Math.abs((comvalue * 1.0) / maxdiv - 2) < 0.1 && !dataMap.containsKey((int)comvalue))
					{
						// Taken when comvalue is about twice maxdiv; for example, maxdiv 20.1
						// against comvalue 40.2 gives a ratio of 2.0 and a family keyed 20. Once a
						// family is keyed by the current comvalue, this branch and the later
						// division branches are skipped for the remaining v2 peaks.
						comvalue = comvalue/2;
						if (!dataMap.containsKey((int)comvalue))
						{
							maxValue = new FFTToolkit.MaxValue();
							maxValue.index = comvalue;
							maxValue.count = 2;
							maxValue.minNum = (int)(v2.index / comvalue);
							maxValue.pa = v1.distance + v2.distance;
							
							v1.key = (int)comvalue;
							v2.key = (int)comvalue;
													
							dataMap.put((int)comvalue, maxValue);
						}
						else
						{
							maxValue = dataMap.get((int)comvalue);
							maxValue.count++;
							v1.key = (int)comvalue;
							v2.key = (int)comvalue;
							
							if (maxValue.minNum < (int)(v1.index / comvalue))
							{
								maxValue.minNum = (int)(v1.index / comvalue);
							}
							
							maxValue.pa += v2.distance;
						}
					}
					else if (Math.abs((comvalue * 1.0) / maxdiv - 3) < 0.1 && !dataMap.containsKey((int)comvalue))
					{
						comvalue = comvalue/3;
						
						// If v1 already belongs to a family whose key is no more than 2 above the
						// divided base and v2 is not in it, v2's magnitude is added to v1's
						// family; v2's key is left unchanged on this path.
						if (v1.key > 0 && v2.key!=v1.key && comvalue >= v1.key - 2)
						{
							maxValue = dataMap.get(v1.key);
							maxValue.count++;
							
							if (maxValue.minNum < (int)(v1.index / comvalue))
							{
								maxValue.minNum = (int)(v1.index / comvalue);
							}
							
							maxValue.pa += v2.distance;
						}
						else
						{
							if (!dataMap.containsKey((int)comvalue))
							{
								maxValue = new FFTToolkit.MaxValue();
								maxValue.index = comvalue;
								maxValue.count = 2;
								maxValue.minNum = (int)(v2.index / comvalue);
								maxValue.pa = v1.distance + v2.distance;
								
								v1.key = (int)comvalue;
								v2.key = (int)comvalue;
														
								dataMap.put((int)comvalue, maxValue);
							}
							else
							{
								maxValue = dataMap.get((int)comvalue);
								maxValue.count++;
								
								if (maxValue.minNum < (int)(v1.index / comvalue))
								{
									maxValue.minNum = (int)(v1.index / comvalue);
								}
								
								v1.key = (int)comvalue;
								v2.key = (int)comvalue;
														
								maxValue.pa += v2.distance;
							}
						}
					}
					else 
					{	
						// Division by 4 or 5 is tried only when maxdiv lies strictly between 20
						// and 80 bins, about 108 to 431 Hz with the defaults, and it follows the
						// same merge rules as division by 3.
						if (maxdiv < 80 && maxdiv > 20 && Math.abs((comvalue * 1.0) / maxdiv - 4) < 0.1 && !dataMap.containsKey((int)comvalue))
						{
							comvalue = comvalue/4;
							
							if (v1.key > 0 && v2.key!=v1.key && comvalue >= v1.key - 2)
							{
								maxValue = dataMap.get(v1.key);
								maxValue.count++;
		
								if (maxValue.minNum < (int)(v1.index / comvalue))
								{
									maxValue.minNum = (int)(v1.index / comvalue);
								}
								
								maxValue.pa += v2.distance;
							}
							else
							{
								if (!dataMap.containsKey((int)comvalue))
								{
									maxValue = new FFTToolkit.MaxValue();
									maxValue.index = comvalue;
									maxValue.count = 2;
									maxValue.minNum = (int)(v2.index / comvalue);
									maxValue.pa = v1.distance + v2.distance;
									
									v1.key = (int)comvalue;
									v2.key = (int)comvalue;
															
									dataMap.put((int)comvalue, maxValue);
								}
								else
								{
									maxValue = dataMap.get((int)comvalue);
									maxValue.count++;
		
									if (maxValue.minNum < (int)(v1.index / comvalue))
									{
										maxValue.minNum = (int)(v1.index / comvalue);
									}
									
									v1.key = (int)comvalue;
									v2.key = (int)comvalue;
															
									maxValue.pa += v2.distance;
								}
							}
						}
						else if (maxdiv < 80 && maxdiv > 20 && Math.abs((comvalue * 1.0) / maxdiv - 5) < 0.1 && !dataMap.containsKey((int)comvalue))
						{
							comvalue = comvalue/5;
							
							if (v1.key > 0 && v2.key!=v1.key && comvalue >= v1.key - 2)
							{
								maxValue = dataMap.get(v1.key);
								maxValue.count++;
		
								if (maxValue.minNum < (int)(v1.index / comvalue))
								{
									maxValue.minNum = (int)(v1.index / comvalue);
								}
								
								maxValue.pa += v2.distance;
							}
							else
							{
								if (!dataMap.containsKey((int)comvalue))
								{
									maxValue = new FFTToolkit.MaxValue();
									maxValue.index = comvalue;
									maxValue.count = 2;
									maxValue.minNum = (int)(v2.index / comvalue);
									maxValue.pa = v1.distance + v2.distance;
									
									v1.key = (int)comvalue;
									v2.key = (int)comvalue;
															
									dataMap.put((int)comvalue, maxValue);
								}
								else
								{
									maxValue = dataMap.get((int)comvalue);
									maxValue.count++;
		
									if (maxValue.minNum < (int)(v1.index / comvalue))
									{
										maxValue.minNum = (int)(v1.index / comvalue);
									}
									
									v1.key = (int)comvalue;
									v2.key = (int)comvalue;
															
									maxValue.pa += v2.distance;
								}
							}
						}
					}
					
					index++;
				}
				
				// A peak that matched nothing still becomes a one-member family keyed by its own
				// position, with pa equal to its magnitude, unless that key is already taken.
				if (v1.key == 0)
				{
					if (!dataMap.containsKey((int)comvalue))
					{
						maxValue = new FFTToolkit.MaxValue();
						maxValue.index = comvalue;
						maxValue.count = 1;
						maxValue.minNum = 1;
						maxValue.pa = v1.distance;
						
						v1.key = (int)comvalue;
						
						dataMap.put((int)comvalue, maxValue);
					}
				}
			}
		}
		
		if (dataMap.size() > 0)
		{
			float maxValue = 0;
			float maxIndex = 0;
			
			// The family with the largest summed magnitude wins, not the one with the most
			// members; on a tie the first entry met in HashMap order wins, and that order is
			// unspecified.
			for (Map.Entry<Integer, FFTToolkit.MaxValue> entry : dataMap.entrySet())
			{
				FFTToolkit.MaxValue mv = entry.getValue();
				
				if (mv.pa > maxValue)
				{
					maxIndex = mv.index;
					maxValue = mv.pa;
				}
			}
			
			// maxIndex stays 0 only if no family has pa above 0, and then the strongest single
			// peak is returned.
			if (maxIndex > 0)
			{
				return maxIndex;
			}
			else
			{
				return peakValue.index;
			}
		}
		else
		{
			return peakValue.index;
		}
	}
	
	/**
	 * A peak counts as signal when maxdiv of the lower and the higher of its position and freq
	 * comes within 10% of freq. Returns noise over signal; with no signal, float division gives
	 * Infinity, or NaN when noise is also zero, and both fail CalculateFreq's snr < 0.05f test.
	 */
	protected float getSnr(Vector<FFTToolkit.PeakValue> vector, float min, float freq)
	{
		float noise = 0;
		float signal = 0;
		float value = 0;
		
		for (FFTToolkit.PeakValue peakValue : vector)
		{
			if (peakValue.index > freq)
			{
				value = FFTToolkit.instance().maxdiv(freq, peakValue.index, min);
			}
			else
			{
				value = FFTToolkit.instance().maxdiv(peakValue.index, freq, min);
			}
			
			if (Math.abs(value-freq)/freq < 0.1f)
			{
				signal += peakValue.distance;
			}
			else
			{
				noise += peakValue.distance;
			}
		}
		
		return noise/signal;
	}
	
	/**
	 * Works in bins throughout and converts only the final result to Hz. At 11025 Hz over 2048
	 * bins, one bin is about 5.383 Hz, min of 30 Hz is about 5.57 bins, and the search stops near
	 * bin 1003, which is 5400 Hz.
	 */
	protected void CalculateFreq(WorkData pData, FFTToolkit.PlexData[] freqData, FFTToolkit.FreqInfo freqInfo)
	{
		if (freqData == null)
		{
			return;
		}
		
		//Calculate the target frequency for each bar in frequency axis
		float freqIndex = (sampleRate * 1.0f / freqData.length);
		float min = (30 / freqIndex);
		Vector<FFTToolkit.PeakValue> vector = new Vector<FFTToolkit.PeakValue>();
		
		// Fills freqInfo; offset is the level that getPeakValues measures peaks against, and the
		// acceptance ratios below divide by it.
		FFTToolkit.instance().avgAndOffset(freqData, freqInfo);
		
		float offset = freqInfo.offset;
		float avg = freqInfo.avg;
		float max = freqInfo.max;
		
		float upperBound = 5400 / freqIndex;
		
		float maxDistance = getPeakValues(freqData, (int)upperBound, avg, offset, max, vector);
		if (vector.size() > 0)
		{
			float thisTimeFreq = getFreq(vector, min, upperBound);
			float snr = getSnr(vector, min, thisTimeFreq);
			
			boolean bResult = false;
			
			// A lone peak must exceed 6 times offset. With several peaks, the strongest must
			// exceed 10 times offset and noise must stay under 5% of signal. A rejected frame
			// leaves pData.freq and voiceValue unchanged.
			if (vector.size() == 1)
			{
				if (maxDistance/offset > 6)
				{
					bResult = true;
				}
			}
			else
			{
				if (maxDistance / offset > 10 && snr < 0.05f)
				{
					bResult = true;
				}
			}
			
			if (bResult)
			{
				// For example, 81.7 bins times 5.383 Hz per bin gives about 439.8 Hz. Clearing
				// info lets the tone pane show the note.
				pData.freq = thisTimeFreq * freqIndex;
				pData.voiceValue = VoiceValue.getFreq(pData.freq);
				pData.info = null;
			}
		}
	}
	
	/**
	 * Draws a horizontal scale with 25 ticks on each side of centre and a red needle for the
	 * deviation from the reference note.
	 */
	protected void DrawOffsetPanel(Canvas canvas, Paint paint, Rect rect, WorkData pData)
	{
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		
		if (paneOffset != null)
		{
			if (!(paneOffset.getWidth() == rect.width() && paneOffset.getHeight() == rect.height()))
			{
				paneOffset = Bitmap.createScaledBitmap(paneOffset, rect.width(), rect.height(), false);
			}
			
			canvas.drawBitmap(paneOffset, rect.left, rect.top, paint);
		}
		
		paint.setStyle(Paint.Style.FILL);
		
		// width() is an int, so this is integer division: a 1000 px pane gives 20 px per tick, and
		// 24 ticks on each side span 480 px.
		float lineUnit = rect.width()/50;
		float smallLine = this.getPixelsFromDp(10.0);
		float midLine = this.getPixelsFromDp(15.0);
		float largeLine = this.getPixelsFromDp(20.0);
		float lineHeight = smallLine;
		
		int tickNum = 25;	
		paint.setTextSize(getPixelsFromDp(12));
		
		for (int i = 0; i < tickNum; i++)
		{
			// The centre label is placed with the initial short height before lineHeight switches
			// to the tall tick; labels every 10 ticks show twice the tick count, so ±20 and ±40.
			if (i == 0)
			{
				canvas.drawText("0", rect.centerX() - paint.measureText("0")/2, rect.bottom - largeLine-lineHeight, paint); 
				lineHeight = largeLine;
			}
			else if (i % 10 == 0)
			{
				lineHeight = midLine;
				
				String distanceName = Integer.toString(i * 2);
				
				canvas.drawText(distanceName, rect.centerX() + i * lineUnit - paint.measureText(distanceName)/2, rect.bottom - lineHeight-smallLine, paint);
				
				distanceName = Integer.toString(i * -2);
				
				canvas.drawText(distanceName, rect.centerX() - i * lineUnit - paint.measureText(distanceName)/2, rect.bottom - lineHeight-smallLine, paint);
			}
			else
			{
				lineHeight = smallLine;
			}
			
			canvas.drawLine(rect.centerX() + i * lineUnit, rect.bottom, rect.centerX() + i * lineUnit, rect.bottom - lineHeight, paint);
			canvas.drawLine(rect.centerX() - i * lineUnit, rect.bottom, rect.centerX() - i * lineUnit, rect.bottom - lineHeight, paint);
		}
		
		if (pData.voiceValue != null)
		{
			double maxPos = Math.log(pData.voiceValue.max_freq);
			double minPos = Math.log(pData.voiceValue.min_freq);
			double curPos = Math.log(pData.voiceValue.freq);
			// Deviation in natural-log frequency, scaled by the log distance to max_freq when
			// sharp or to min_freq when flat, times half of centerX. centerX is an absolute
			// coordinate: for a pane from 60 to 1020 px it is 540, so a pitch at max_freq puts the
			// needle at 810.
			double tunDistance = (Math.log(pData.freq) - Math.log(pData.voiceValue.freq));
			
			float lineX = rect.centerX();
			if (tunDistance >= 0)
			{
				lineX = (float)(rect.centerX() + tunDistance / (maxPos - curPos) * rect.centerX() / 2);
			}
			else
			{
				lineX = (float)(rect.centerX() + tunDistance / (curPos - minPos) * rect.centerX() / 2);
			}
			
			paint.setColor(Color.RED);
			canvas.drawLine(lineX, rect.top, lineX, rect.bottom, paint);
		}
	}
	
	/**
	 * Draws a rotating dial with note names 30 ticks apart, plus the frequency and note texts
	 * below it.
	 */
	protected void DrawTonePanel(Canvas canvas, Paint paint, Rect rect, WorkData pData)
	{
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		
		if (paneTone != null)
		{
			if (!(paneTone.getWidth() == rect.width() && paneTone.getHeight() == rect.height()))
			{
				paneTone = Bitmap.createScaledBitmap(paneTone, rect.width(), rect.height(), false);
			}
			
			canvas.drawBitmap(paneTone, rect.left, rect.top, paint);
		}
		
		// The dial circle fits a square twice the pane width on a side, hanging from the pane top
		// and centred horizontally, so its centre lies one width below the top and its radius is
		// width minus 30 dp.
		RectF rectangle = new RectF();
		rectangle.top = rect.top;
		rectangle.bottom = rectangle.top + rect.width() * 2;
		rectangle.left = rect.centerX() - rectangle.height() / 2;
		rectangle.right = rect.centerX() + rectangle.height() / 2;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getPixelsFromDp(16));
		
		canvas.save();
		canvas.translate(rectangle.centerX(), rectangle.centerY());
		
		float largeLine = this.getPixelsFromDp(15);
		float smallLine = this.getPixelsFromDp(10);
		int voiceIndex = -1;
		float unit = 0;
		
		if (pData.voiceValue != null)
		{
			double upperBound = Math.log(pData.voiceValue.max_freq);
			double lowerBound = Math.log(pData.voiceValue.min_freq);
			double therotical = Math.log(pData.voiceValue.freq);
			double current = Math.log(pData.freq);
			
			double diff = current-therotical;
			
			// unit is the deviation in ticks: reaching max_freq or min_freq moves 15 ticks, half
			// the 30 between note labels.
			if (diff >= 0)
			{						
				unit = (float) (diff/(upperBound-therotical)*30/2);
			}
			else
			{
				unit = (float) (diff/(therotical-lowerBound)*30/2);
			}
			
			voiceIndex = VoiceValue.getVoiceValueIndex(pData.voiceValue);
		}
		
		// rotate by the fractional part, the integral part shifts the scale ticks
		float fraction = unit-(int)unit;
		// For unit 12.4, fraction is about 0.4 and the first tick sits at -89.6 degrees, pointing
		// left. The loop covers ticks 12 to 191, and the current note's label at tick 90 lands at
		// 90-12+0.4-90 = -11.6 degrees. For a negative unit both parts are negative, since the
		// cast truncates toward zero.
		canvas.rotate(fraction - 90);
		
		int startValue = (int) (unit - fraction);
		int endValue = startValue + 180;
		float radius = rectangle.height()/2 - getPixelsFromDp(30);
		
		for (int i = startValue; i < endValue; i++)
		{
			float len = smallLine;
			
			if ((i % 10) == 0)
			{
				len = largeLine;
			}
			
			if (pData.voiceValue != null)
			{
				// Tick 90 carries the current note, and every 30 ticks away moves one note index;
				// a null from getVoiceValueByIndex leaves that label out.
				if ((i-90) % 30 == 0)
				{
					VoiceValue tmpValue = VoiceValue.getVoiceValueByIndex(voiceIndex + (i-90) / 30);
					
					if (tmpValue != null)
					{
						float x = -paint.measureText(tmpValue.voiceName)/2;
						canvas.drawText(tmpValue.voiceName, x, -radius+len+smallLine, paint);
					}
				}
			}
			
			// Each tick is drawn straight up from the centre before a one-degree turn, so 180
			// ticks sweep the upper half; restore() below undoes the translate and all the
			// rotations.
			canvas.drawLine(0, -radius, 0, -radius + len, paint);
			canvas.rotate(1);
		}
		
		canvas.restore();
		
		// "#.0" prints one decimal place, so 440 becomes "440.0".
		DecimalFormat df = new DecimalFormat("#.0");	
		if (pData.voiceValue != null)
		{	
			String str = df.format(pData.freq)+" Hz";
			paint.setTextSize(getPixelsFromDp(16));
			
			canvas.drawText(str, rect.right-getPixelsFromDp(30)-paint.measureText(str), 
			rect.bottom-getPixelsFromDp(30), paint);
			
			str = pData.voiceValue.voiceName+": "+df.format(pData.voiceValue.freq)+ "Hz";
			canvas.drawText(str, rect.left + getPixelsFromDp(30), rect.bottom-getPixelsFromDp(30), paint);
			
			str = pData.voiceValue.voiceName;
			paint.setTextSize(getPixelsFromDp(32));
			float x = rect.centerX()-paint.measureText(str)/2;
			canvas.drawText(str, x, rect.bottom-getPixelsFromDp(60), paint);
		}
		else if (pData.info != null)
		{
			paint.setTextSize(getPixelsFromDp(16));
			canvas.drawText(pData.info, rect.left+getPixelsFromDp(20), rect.top+getPixelsFromDp(30), paint);
		}
	}
	
	protected void DrawFreq(Canvas canvas, Paint paint, Rect rect, WorkData pData, FFTToolkit.PlexData[] freqData, FFTToolkit.FreqInfo freqInfo)
	{
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		
		if (paneWave != null)
		{
			if (!(paneWave.getWidth() == rect.width() && paneWave.getHeight() == rect.height()))
			{
				paneWave = Bitmap.createScaledBitmap(paneWave, rect.width(), rect.height(), false);
			}
			
			canvas.drawBitmap(paneWave, rect.left, rect.top, paint);
		}
		else
		{
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(rect, paint);
		}
		
		float boxWidth = rect.width();
		float boxHeight = rect.height();
		
		if (freqData != null && freqInfo != null)
		{
			//Calculate the frequency unit for each bar in the frequency axis
			float freqIndex = (sampleRate * 1.0f / freqData.length);
			
			// A floor of 65535 keeps a quiet spectrum from filling the pane; this writes into the
			// caller's freqInfo.
			if (freqInfo.max < 65535)
			{
				freqInfo.max = 65535;
			}
			
			float upperBound = 5400 / freqIndex;
			
			float last_x = 0;
			// The first segment starts at the left edge at 0.75 of the height, the axis line, not
			// at bin 0.
			float last_y = 0.75f * boxHeight;
			
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			
			if (freqData != null)
			{
				for (int i = 1; i < freqData.length; i++)
				{
					float totalHeight = 0.7f * boxHeight;
					// A magnitude equal to freqInfo.max rises one third of the pane above the 0.7
					// baseline.
					float y = totalHeight - freqData[i].distance * boxHeight / 3 / freqInfo.max;
					// With a 1000 px pane and about 1003.1 bins up to 5400 Hz, bin 100 lands at x
					// 99; the loop breaks once x reaches width-1, so higher bins are not drawn.
					int x = (int) (i * boxWidth / upperBound);
					
					if (x < 0)
					{
						continue;
					}
					
					if (x < boxWidth - 1)
					{
						canvas.drawLine(last_x + rect.left, last_y + rect.top, x + rect.left, y + rect.top, paint);
						last_y = y;
						last_x = x;
					}
					else
					{
						break;
					}
				}
			}
		}
		
		//draw frequency units
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getPixelsFromDp(12));
		
		DecimalFormat df = new DecimalFormat("#.0");
		
		float lineHeight = this.getPixelsFromDp(2);
		float largeLine = this.getPixelsFromDp(4);
		int accuracy = 100;
		
		for(int i = 0; i < accuracy; i++)
		{
			int x = (int) (i * boxWidth/accuracy) + rect.left;
			int y = (int)(0.75f * boxHeight) + rect.top;
			int tmpHeightValue = y - (int)lineHeight;
			
			if(i % 10 == 0)
			{
				tmpHeightValue = y - (int)largeLine;
			}
			
			canvas.drawLine(x, y, x, tmpHeightValue, paint);
			
			// There are 100 ticks of 54 Hz across the pane, with a longer tick every 10; the
			// labels every 20 ticks read 1080.0, 2160.0, 3240.0 and 4320.0.
			if (i > 0 && i % (10*2) == 0)
			{
				String str = df.format(5400 * i * 1.0 / (accuracy));
				canvas.drawText(str, x-paint.measureText(str)/2, y+getPixelsFromDp(15), paint);
			}
		}
	}
	
	/**
	 * Plots raw samples around the middle of the pane; a full-scale sample of 32767 moves half the
	 * pane height.
	 */
	protected void DrawTimeWave(Canvas canvas, Paint paint, Rect rect, WorkData pData, FFTToolkit.PlexData[] timeData)
	{
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		
		if (paneWave != null)
		{
			if (!(paneWave.getWidth() == rect.width() && paneWave.getHeight() == rect.height()))
			{
				paneWave = Bitmap.createScaledBitmap(paneWave, rect.width(), rect.height(), false);
			}
			
			canvas.drawBitmap(paneWave, rect.left, rect.top, paint);
		}
		
		if (timeData == null || timeData.length == 0)
		{
			return;
		}

		//Calculate the frequency unit for each bar in the frequency axis
		float fftUnit = (sampleRate * 1.0f / timeData.length);
		
	    float boxWidth = rect.width();
	    float boxHeight = rect.height();
	    
		// x uses the same bins-to-5400 Hz scale as the spectrum, so with the defaults about the
		// first 1003 samples fill the width and the break drops the rest.
		float upperBound = 5400 / fftUnit;
		
		float last_x = 0;
		float last_y = 0.75f * boxHeight;
		
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		
		paint.setTextSize(getPixelsFromDp(12));
		
		for (int i = 1; i < timeData.length; i++)
		{
			float totalHeight = 0.5f * boxHeight;
			float y = totalHeight - timeData[i].realPart * boxHeight / 65535;
			int x = (int) (i * boxWidth / upperBound);
			
			if (x < 0)
			{
				continue;
			}
			
			if (x < boxWidth - 1)
			{
				canvas.drawLine(last_x + rect.left, last_y + rect.top, x + rect.left, y + rect.top, paint);
				last_y = y;
				last_x = x;
			}
			else
			{
				break;
			}
		}
	}
	
	/**
	 * Paints the background, then stacks three panes inset by 20 dp: the offset meter at 60 dp
	 * tall, the dial at 180 dp, and the spectrum or waveform at 90 dp, with gaps of a quarter
	 * inset between them (15 px at 480 dpi).
	 */
	protected void DrawPanel(WorkData pData, FFTToolkit.PlexData[] TimeData, FFTToolkit.PlexData[] freqData, FFTToolkit.FreqInfo freqInfo)
	{
		//Drawing code begins here
		SurfaceHolder myHolder = this.surfaceHolder;
		// The holder is read once into a local so that lock and unlock use the same one even if
		// setSurfaceHolder runs meanwhile.
		if (myHolder != null)
		{
			Canvas canvas = myHolder.lockCanvas();
			Rect rect= myHolder.getSurfaceFrame();
			
			// A null canvas skips the whole frame; unlockCanvasAndPost must follow every
			// successful lockCanvas.
			if (canvas != null)
			{
				//Draw a black background
				//Create a brush
				int spacing = this.getPixelsFromDp(20);
				Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setStrokeWidth(getPixelsFromDp(1));
				mPaint.setColor(Color.BLACK);
				
				if (typeface != null)
				{
					mPaint.setTypeface(typeface);
				}
				
				canvas.drawRect(rect, mPaint);
				
				if (paneBackground != null)
				{
					// Scaled to the surface width with its aspect ratio kept: a 500x300 bitmap on
					// a 1080 px surface becomes 1080x648, and it is stored back so scaling happens
					// once.
					if (paneBackground.getWidth() != rect.width())
					{
						float factor = rect.width() * 1.0f / paneBackground.getWidth();
						int newHeight = (int) (factor * paneBackground.getHeight());
						paneBackground = Bitmap.createScaledBitmap(paneBackground, rect.width(), newHeight, false);
					}
					
					canvas.drawBitmap(paneBackground, rect.left, rect.top, mPaint);
				}
				
				Rect offsetRect = new Rect();
				offsetRect.left = rect.left + spacing;
				offsetRect.right = rect.right - spacing;
				offsetRect.top = rect.top + spacing;
				offsetRect.bottom = offsetRect.top + getPixelsFromDp(60);
				
				DrawOffsetPanel(canvas, mPaint, offsetRect, pData);
					
				Rect toneRect = new Rect();
				toneRect.left = rect.left + spacing;
				toneRect.right = rect.right - spacing;
				toneRect.top = offsetRect.bottom + spacing / 4;
				toneRect.bottom = toneRect.top + getPixelsFromDp(180);
				
				DrawTonePanel(canvas, mPaint, toneRect, pData);
				
				Rect fftRect = new Rect();
				fftRect.left = rect.left + spacing;
				fftRect.right = rect.right - spacing;
				fftRect.top = toneRect.bottom + spacing / 4;
				fftRect.bottom = fftRect.top + getPixelsFromDp(90);
				
				if (drawMode == DrawMode.FREQ_WAV)
				{
					DrawFreq(canvas, mPaint, fftRect, pData, freqData, freqInfo);
				}
				else
				{
					DrawTimeWave(canvas, mPaint, fftRect, pData, TimeData);
				}
								
				// unlock the canvas reference
				myHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
}

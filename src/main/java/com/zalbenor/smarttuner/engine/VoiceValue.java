package com.zalbenor.smarttuner.engine;

import java.util.Vector;

/**
 * The 88 piano keys, index 0 = A0 to 87 = C8, named as the spinner list in MainActivity (black
 * keys start with '#'). Frequencies are equal-tempered with A4 = 440 Hz; each key's range reaches
 * half a semitone to either side, so neighbouring keys meet.
 */
public class VoiceValue
{
	private static final String[] NAMES = {"A", "#A", "B", "C", "#C", "D", "#D", "E", "F", "#F", "G", "#G"};
	private static final int KEY_COUNT = 88;
	private static final int A4_INDEX = 48;
	
	private static Vector<VoiceValue> voiceValues = new Vector<VoiceValue>();
	
	static
	{
		int offset = 0;
		for (int i = 0; i < KEY_COUNT; i++)
		{
			String name = NAMES[i % 12];
			
			// Offsets count two per white key; a black key sits one above the white key below it.
			if (i > 0)
			{
				offset += (name.charAt(0) == '#' || NAMES[(i - 1) % 12].charAt(0) == '#') ? 1 : 2;
			}
			
			voiceValues.add(new VoiceValue(name + ((i + 9) / 12), i, offset));
		}
	}
	
	public String voiceName;
	public float freq;
	public float min_freq;
	public float max_freq;
	private int offset;
	
	private VoiceValue(String voiceName, int index, int offset)
	{
		this.voiceName = voiceName;
		this.offset = offset;
		this.freq = semitoneFreq(index);
		this.min_freq = semitoneFreq(index - 0.5);
		this.max_freq = semitoneFreq(index + 0.5);
	}
	
	private static float semitoneFreq(double index)
	{
		return (float) (440.0 * Math.pow(2.0, (index - A4_INDEX) / 12.0));
	}
	
	public static Vector<VoiceValue> getVoiceValueVector()
	{
		return voiceValues;
	}
	
	/**
	 * The key whose range holds freq, or null below A0's or above C8's range.
	 */
	public static VoiceValue getFreq(float freq)
	{
		for (VoiceValue value : voiceValues)
		{
			if (freq >= value.min_freq && freq < value.max_freq)
			{
				return value;
			}
		}
		
		return null;
	}
	
	public static VoiceValue getVoiceValueByName(String name)
	{
		for (VoiceValue value : voiceValues)
		{
			if (value.voiceName.equals(name))
			{
				return value;
			}
		}
		
		return null;
	}
	
	public static int getVoiceValueIndex(VoiceValue value)
	{
		return voiceValues.indexOf(value);
	}
	
	public static VoiceValue getVoiceValueByIndex(int index)
	{
		if (index < 0 || index >= voiceValues.size())
		{
			return null;
		}
		
		return voiceValues.elementAt(index);
	}
	
	public static int getVoiceValueOffset(VoiceValue value)
	{
		return value.offset;
	}
	
	/**
	 * Null where no key has that offset: between E and F, between B and C, and outside A0 to C8.
	 */
	public static VoiceValue getVoiceValueByOffset(int offset)
	{
		for (VoiceValue value : voiceValues)
		{
			if (value.offset == offset)
			{
				return value;
			}
		}
		
		return null;
	}
}

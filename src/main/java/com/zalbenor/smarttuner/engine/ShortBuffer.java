package com.zalbenor.smarttuner.engine;

/**
 * Accumulates 16-bit samples from the start of a fixed-size array until cleared.
 */
public class ShortBuffer
{
	private short[] buffer = null;
	private int length = 0;
	
	public ShortBuffer(int capacity)
	{
		buffer = new short[capacity];
	}
	
	/**
	 * Appends the first len samples of data. A length of zero or less, such as a read error code,
	 * adds nothing.
	 */
	public void push(short[] data, int len)
	{
		if (len <= 0)
		{
			return;
		}
		
		System.arraycopy(data, 0, buffer, length, len);
		length += len;
	}
	
	public int length()
	{
		return length;
	}
	
	public short[] value()
	{
		return buffer;
	}
	
	public void clear()
	{
		length = 0;
	}
}

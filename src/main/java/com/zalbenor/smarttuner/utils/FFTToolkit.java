/*
 * Provides spectrum helpers: a radix-2 FFT over PlexData arrays, magnitude statistics over the
 * bins, a median of number vectors, an approximate common divisor of two floats, and a three-point
 * peak refinement. KbFFT reorders the input into sintab by bit reversal, builds twiddle factors in
 * costab, and runs the butterfly stages in place in sintab. avgAndOffset fills each point's
 * distance field and a FreqInfo. The singleton holds no fields, so calls share no state.
 */
package com.zalbenor.smarttuner.utils;

import java.util.Collections;
import java.util.Vector;

public class FFTToolkit
{
	// singleton instance
	private static FFTToolkit _instance = new FFTToolkit();

	private FFTToolkit() {};

	// get the singleton instance
	public static FFTToolkit instance()
	{
		return _instance;
	}

	////////////////////////////////////////////////////////////////
	// complex sample: real part, imaginary part and magnitude
	public static class PlexData
	{
		public float realPart;
		public float imaginaryPart;
		/**
		 * Filled by avgAndOffset; KbFFT never writes it.
		 */
		public float distance;
	}
	
	/**
	 * plex, sintab and costab must each hold at least n non-null elements, n a power of two and at
	 * least 2; plex is only read.
	 */
	public void KbFFT(PlexData[] plex, PlexData[] sintab, PlexData[] costab, int r, int amp)
	{
		// 对plex的全部点(点数必须是2的指数)做变换, 结果放到sintab;
		// costab放旋转因子, amp!=0时改放幅值和相位(度); r!=0时为逆变换
		int i;
		int t;
		int L;
		int J;
		int K;
		int n;
		int g;
	
		int p;
		float c;
		float s;
		float q;
	
		n = plex.length;
		int pow2 = (int)(Math.log(n) / Math.log(2.0));
		L = pow2 - 2;
	
		// bit-reversed reordering
		for(i = 0; i <= n - 1; ++i)
		{
			// Reverses the low pow2 bits of i, e.g. n=8, i=1 (001) gives v=4 (100); p/2 is integer
			// division before it becomes a float.
			p = i;
			int v = 0;
			for(t = 0; t <= pow2 - 1; ++t)
			{
				q = p / 2;
				v = (int)((v * 2) + (p - (q * 2)));
				p = (int)q;
			}
			
			sintab[i].realPart = plex[v].realPart;
			sintab[i].imaginaryPart = plex[v].imaginaryPart;
		}
	
		costab[0].realPart = 1.0f;
		costab[0].imaginaryPart = 0.0f;
	
		// Twiddle costab[k] is e^(-2πik/n), or e^(+2πik/n) for the inverse, built by repeated
		// multiplication by costab[1], so rounding error grows with k.
		q = (2.0f * (float)Math.PI) / n;
		costab[1].realPart = (float)Math.cos(q);
		costab[1].imaginaryPart = -(float)Math.sin(q);
		if(r!=0)
		{
			costab[1].imaginaryPart = -costab[1].imaginaryPart;
		}
	
		for(i = 2; i <= n - 1; ++i)
		{
			c = costab[i - 1].realPart * costab[1].realPart;
			s = costab[i - 1].imaginaryPart * costab[1].imaginaryPart;
			// Three-multiply complex product: imag = (a+b)(c+d) - ac - bd, real = ac - bd.
			q = (costab[i - 1].realPart + costab[i - 1].imaginaryPart) * (costab[1].realPart + costab[1].imaginaryPart);
	
			costab[i].realPart = c - s;
			costab[i].imaginaryPart = q - c - s;
		}
	
		// The first stage is pairs of size-2 butterflies whose twiddle is 1, so no multiply is
		// needed.
		for(i = 0; i <= n - 2; i = i + 2)
		{
			c = sintab[i].realPart;
			s = sintab[i].imaginaryPart;
			sintab[i].realPart = sintab[i].realPart + sintab[i + 1].realPart;
			sintab[i].imaginaryPart = sintab[i].imaginaryPart + sintab[i + 1].imaginaryPart;
	
			sintab[i + 1].realPart = c - sintab[i + 1].realPart;
			sintab[i + 1].imaginaryPart = s - sintab[i + 1].imaginaryPart;
		}
	
		g = n / 2;
		K = 2;
		// Each later stage doubles the span K and halves the group count g, so the twiddle stride
		// g*t covers costab evenly: for n=8, span 4 uses costab[0] and [2], span 8 uses [0] to
		// [3].
		for(i = L; i >= 0; --i)
		{
			g = g / 2;
			K = K * 2;
			for(J = 0; J <= (g - 1) * K; J = J + K)
			{
				for(t = 0; t <= (K / 2) - 1; ++t)
				{
					p = g * t;
					c = costab[p].realPart * sintab[J + t + K / 2].realPart;
					s = costab[p].imaginaryPart * sintab[J + t + K / 2].imaginaryPart;
					q = (costab[p].realPart + costab[p].imaginaryPart) * (sintab[J + t + K / 2].realPart + sintab[J + t + K / 2].imaginaryPart);
	
					q = q - c - s;
					c = c - s;
	
					sintab[J + t + K / 2].realPart = sintab[J + t].realPart - c;
					sintab[J + t + K / 2].imaginaryPart = sintab[J + t].imaginaryPart - q;
					sintab[J + t].realPart = sintab[J + t].realPart + c;
					sintab[J + t].imaginaryPart = sintab[J + t].imaginaryPart + q;
	
				}
			}
		}
	
		if(r != 0)
		{
			for(i = 0; i <= n - 1; ++i)
			{
				sintab[i].realPart = sintab[i].realPart / n;
				sintab[i].imaginaryPart = sintab[i].imaginaryPart / n;
			}
		}
	
		if (amp != 0)
		{
			// With amp set this overwrites the twiddle factors in costab. Phase uses atan2, so it
			// keeps its quadrant, within -180..180 degrees.
			for(i = 0; i <= n - 1; ++i)
			{
				costab[i].realPart = (float)Math.sqrt(sintab[i].realPart * sintab[i].realPart + sintab[i].imaginaryPart * sintab[i].imaginaryPart);
				// Dividing by n/2 rescales a real sinusoid's bin to its amplitude.
				costab[i].realPart = costab[i].realPart / (n / 2);
				if(Math.abs(sintab[i].realPart) < 0.000001)
				{
					if(sintab[i].realPart * sintab[i].imaginaryPart > 0)
						costab[i].imaginaryPart = 90.0f;
					else
						costab[i].imaginaryPart = -90.0f;
				}
				else
					costab[i].imaginaryPart = (float)Math.atan2(sintab[i].imaginaryPart, sintab[i].realPart) * 360.0f / (float)(2*Math.PI);
			}
		}
	}

	///////////////////////////////////////////////////////////
	public float maxdiv(float a, float b, float c)
	{
		// 用辗转取模的方法求a, b的近似公约数
		float large;
		// a is taken as the smaller value and c as a tolerance on their gap; the loop stops once
		// the remainder is no more than twice the quotient, e.g. a=10, b=13: remainder 3 > 2, so
		// it goes on with 10 and 3, whose remainder 1 is not above 6, returning 3.
		float small;
		float remainder;
		float quotient;
	
		small = a;
		large = b;
		if(large - small<1)
		{
			return small;
		}
	
		if(large - small <c - 2)
		{
			return 0;
		}
	
		while(true)
		{
			remainder = mod(large, small);
			quotient = (int)(large / small);
			if(remainder > quotient * 2)
			{
				large = small;
				small = remainder;
			}
			else
			{
				break;
			}
		}
		return small;
	}
	
	protected float mod(float a, float b)
	{
		// 求模运算
		return a - b * (int)(a / b);
	}

	///////////////////////////////////////////////////////
	public static class MaxValue
	{
		public float pa;
		public float index;
		public int minNum;
		public int count;
	}

	/**
	 * Set by avgAndOffset: offset is the population standard deviation of the magnitudes.
	 */
	public static class FreqInfo
	{
		public float avg;
		public float max;
		public float offset;
	}
	
	///////////////////////////////////////////////////////
	public static class PeakValue
	{
		public float index;
		public float distance;
		public int count;
		public int key;
	}
	
	public double medD(Vector<Double> v)
	{
		// Sorts the caller's vector in place and returns the middle element: index 2 of 5, and
		// the upper one of the two middle elements for an even size.
		Collections.sort(v);
		// An empty vector makes elementAt throw ArrayIndexOutOfBoundsException.
		return v.elementAt(v.size()/2);
	}
	
	public double medB(Vector<Byte> v)
	{
		// The bytes are read unsigned, so they are sorted unsigned too.
		Collections.sort(v, (a, b) -> (a & 0xFF) - (b & 0xFF));
		return v.elementAt(v.size()/2) & 0xFF;
	}

	/////////////////////////////////////////////
	public void avgAndOffset(PlexData[] sampledVector, FreqInfo info)
	{
		// 求各点的幅值, 以及除第0点外幅值的最大值、平均值和标准差
		info.max = 0;
		// Bin 0 gets its distance too, though the statistics skip it.
		sampledVector[0].distance = (float)Math.sqrt(sampledVector[0].realPart * sampledVector[0].realPart + sampledVector[0].imaginaryPart * sampledVector[0].imaginaryPart);
		float sum = 0;
		for(int i = 1; i < sampledVector.length; ++i)
		{
			sampledVector[i].distance = (float)Math.sqrt(sampledVector[i].realPart * sampledVector[i].realPart + sampledVector[i].imaginaryPart * sampledVector[i].imaginaryPart);
			sum += sampledVector[i].distance;
			if(sampledVector[i].distance > info.max)
			{
				info.max = sampledVector[i].distance;
			}
		}
		// Bin 0 is left out of sum, max, avg and variance. Needs at least two points.
		info.avg = sum / (sampledVector.length-1);

		double var = 0;
		for(int i = 1; i < sampledVector.length; ++i)
		{
			double d = sampledVector[i].distance - info.avg;
			var +=(d * d);
		}
		// Divides by the count, not count minus 1, giving the population variance.
		var /= (sampledVector.length-1);
		info.offset = (float)Math.sqrt(var);
	}
	
	/////////////////////////////////////////////
	public float get_peak_x(float x, float x1, float x2, float y1, float y2, float y3)
	{
		//计算从离散频谱中找到的谱峰的高精度结果
		float m;
		float n;
		float p;
	
		// Lagrange weights for the parabola through (x,y1), (x1,y2), (x2,y3); the return is its
		// vertex. E.g. x=1,2,3 with y=1,3,1 gives m=0.5, n=-3, p=0.5, so -8 / -2 / 2 = 2.
		// Collinear points make m+n+p zero and the result non-finite.
		m = y1 / (x - x1) / (x - x2); 
		n = y2 / (x1 - x) / (x1- x2);
		p = y3 / (x2- x) / (x2 - x1);
	
		return ( (m * (x1 + x2)) + (n * (x + x2) ) + (p * (x + x1) ) ) / (m + n + p) / 2;
	}
}

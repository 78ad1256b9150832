/*
 * Provides two independent ways to smooth a recording of unsigned 8-bit EKG samples. The static
 * filter replaces the signal with a trailing 8-sample mean, except around sharp peaks found in the
 * residual, where the raw centred samples are kept so spikes survive. The instance path starts
 * with the constructor, which sizes all work arrays from the input length. filtfilt then runs a
 * three-level filter bank: each level halves the previous approximation with the 18-tap RLD/RHD
 * filters and shrinks the detail coefficients toward zero. An RLR/RHR pass then rebuilds the
 * signal from the coarsest level up, clamped back to 0..255.
 */
package net.zenvevan.ifamily.blueTooth;

import android.util.Log;

public class EkgFilter
{
	/**
	 * These starting sizes are replaced by the constructor from data.length; each level holds
	 * about half the previous one plus padding for the 16-sample filter offset.
	 */
	public int DIM = 8000 * 3 / 5;
	public int DIM2 = DIM / 2 + 8;
	public int DIM3 = DIM / 4 + 12;
	public int DIM4 = DIM / 8 + 14;
	
	/**
	 * The analysis taps RLD and RHD have 18 entries each; the synthesis taps RLR and RHR are read
	 * as odd and even halves of 9.
	 */
	double RLD[] =
		{
			0.0019, -0.0019, -0.0170, 0.0119, 0.0497, -0.0773, -0.0941,
			0.4208, 0.8259, 0.4208, -0.0941, -0.0773, 0.0497, 0.0119,
			-0.0170, -0.0019, 0.0019, 0.0000
		};
	
	double RHD[] =
		{
			0.0000, 0.0000, 0.0000, 0.0000, 0.0144, -0.0145, -0.0787,
			0.0404, 0.4178, -0.7589, 0.4178, 0.0404, -0.0787, -0.0145,
			0.0144, 0.0000, 0.0000, 0.0000
		};
	
	double RLR[] =
		{
			0.0000, 0.0000, 0.0000, 0.0000, 0.0144, 0.0145, -0.0787,
			-0.0404, 0.4178, 0.7589, 0.4178, -0.0404, -0.0787, 0.0145,
			0.0144, 0.0000, 0.0000, 0.0000
		};
	
	double RHR[] =
		{
			-0.0019, -0.0019, 0.0170, 0.0119, -0.0497, -0.0773, 0.0941,
			0.4208, -0.8259, 0.4208, 0.0941, -0.0773, -0.0497, 0.0119,
			0.0170, -0.0019, -0.0019, 0.0000
		};
	
	/**
	 * Samples are unsigned bytes centred by subtracting 128; filter holds a trailing 8-sample moving
	 * sum, divided below by the number of samples actually added, fewer than 8 only at the start.
	 */
	public static int[] filter(byte data[])
	{
		int datatmp[] = new int[data.length], r[] = new int[data.length], out[] = new int[data.length], filter[] = new int[data.length], a = data.length;
		// s starts high and max starts low so the first sample sets both; they are only logged.
		int s = 1000, max = -1000;
		
		for (int q = 0; q < a; ++q)
		{
			datatmp[q] = (data[q] & 0xff) - 128;
			int u = 0;
			
			// Adds each sample to the sums at its own position and the next 7, so filter[q] ends
			// as the sum of samples q-7 through q.
			for (; u < 8; ++u)
				if (q + u < data.length) filter[q + u] += datatmp[q];
				
			if (datatmp[q] > max) max = datatmp[q];
			
			if (datatmp[q] < s) s = datatmp[q];
		}
		
		Log.d("ekgchart", "min=" + s + ", max=" + max);
		
		for (int q = 0; q < a; ++q)
		{
			int x = 8;
			
			// Divides by how many samples fed the sum: q = 2 gives 3, and q >= 7 gives 8.
			if (q < x)
			{
				x = q + 1;
			}
			
			filter[q] /= x;
		}
		
		int average = 0;
		max = 0;
		int min = 0;
		
		for (int q = 0; q < a; ++q)
		{
			r[q] = datatmp[q] - filter[q];
			out[q] = filter[q];
			average += Math.abs(r[q]);
			
			if (max < r[q]) max = r[q];
		}
		
		// average becomes five times the mean absolute residual, capped at half the largest
		// positive residual; a mean of 3 gives 15, and with a max of 20 the cap makes it 10, so
		// the threshold is 2.
		average = average * 5 / a;
		
		if (average > max / 2) average = max / 2;
		
		int threshold = average / 5;
		
		// Integer division can give 0 for small residuals; the floor of 5 keeps flat noise from
		// counting as peaks.
		if (threshold == 0) threshold = 5;
		
		// These bounds keep q-2 and q+5 inside the array.
		for (int q = 2; q < a - 5; ++q)
		{
			if (r[q] <= threshold) continue;
			
			// A peak must exceed its left neighbour, or equal it and exceed the sample before, and
			// must be strictly above its right neighbour.
			if ((r[q] <= r[q - 1]) && ((r[q] != r[q - 1]) || (r[q] <= r[q - 2]))) continue;
			
			if (r[q] <= r[q + 1]) continue;
			else
			{
				min = 0;
				
				for (int w = 1; w <= 5; ++w)
				{
					if (r[q + w] < min) min = r[q + w];
				}
				
				// Requires a negative dip within the next 5 samples and a drop from peak to dip of
				// at least average.
				if (min >= 0) continue;
				
				if (r[q] - min < average) continue;
				else
				{
					out[q] = datatmp[q];
					int x = 20;
					
					if (q < x) x = q;
					
					// Keeps raw samples from the peak back up to 20 positions while the residual
					// stays above 1, then the 8 samples after it, stopping at the array end.
					for (int z = 0; z < x; ++z)
					{
						if (r[q - z] <= 1) break;
						else
							out[q - z] = datatmp[q - z];
					}
					
					for (int z = 1; z <= 8; ++z)
					{
						if (q + z == a) break;
						else
							out[q + z] = datatmp[q + z];
					}
					
					// After skipping 8, the next up to 8 outputs take running means of raw samples
					// starting at q, easing back toward the smoothed curve; out[q] keeps the raw
					// value set just above.
					q += 8;
					x = a - q;
					
					if (x > 8) x = 8;
					
					for (int z = x - 1; z > 0; --z)
					{
						int sum = 0;
						
						for (int v = 0; v <= z; ++v)
							sum += datatmp[q + v];
							
						out[q + z] = sum / (z + 1);
					}
					
					// Together with the loop's own increment, scanning resumes 17 samples past the
					// original peak.
					q += 8;
				}
			}
		}
		
		return out;
	}
	
	/**
	 * Input bytes, read as unsigned 0..255 by filtfilt.
	 */
	byte	data[];
	int		index;
	/**
	 * Loop counters shared by every stage of filtfilt, held as fields rather than locals.
	 */
	int		tap;
	int		shiftedIndex;
	
	double	reconstructed1[];
	double	approx1[];
	double	detail1[];
	
	double	reconstructed2[];
	double	approx2[];
	double	detail2[];
	
	double	reconstructed3[];
	double	approx3[];
	double	detail3[];
	
	public EkgFilter(byte[] data)
	{
		this.data = data;
		
		// DIM2 to DIM4 follow the input length; 8000 bytes give 4008, 2012 and 1014.
		DIM = data.length;
		DIM2 = DIM / 2 + 8;
		DIM3 = DIM / 4 + 12;
		DIM4 = DIM / 8 + 14;
		
		reconstructed1 = new double[DIM];
		approx1 = new double[DIM2];
		detail1 = new double[DIM2];
		
		reconstructed2 = new double[DIM2];
		approx2 = new double[DIM3];
		detail2 = new double[DIM3];
		
		reconstructed3 = new double[DIM3];
		approx3 = new double[DIM4];
		detail3 = new double[DIM4];
	}
	
	public byte[] filtfilt()
	{
		byte[] fdata;
		
		for (index = 0; index < DIM2; index++)
		{
			approx1[index] = 0;
			detail1[index] = 0;
			
			for (tap = 0; tap < 18; tap++)
			{
				// The output index steps by 2 over the input, shifted back 16; out-of-range
				// positions mirror, so -16 reads 16 and DIM reads DIM-1.
				shiftedIndex = index * 2 + tap - 16;
				if (shiftedIndex < 0) shiftedIndex = 0 - shiftedIndex;
				if (shiftedIndex > DIM - 1) shiftedIndex = 2 * DIM - 1 - shiftedIndex;
				int temp = 0xFF & data[shiftedIndex];
				approx1[index] = approx1[index] + temp * RLD[tap];
				detail1[index] = detail1[index] + temp * RHD[tap];
			}
			// Detail values shrink by 2 toward zero, and anything strictly between -2 and 2
			// becomes 0; the third level uses 1 instead.
			if (detail1[index] >= 2)
				detail1[index] = detail1[index] - 2;
			else if (detail1[index] <= -2)
				detail1[index] = detail1[index] + 2;
			else
				detail1[index] = 0;
		}
		
		for (index = 0; index < DIM3; index++)
		{
			approx2[index] = 0;
			detail2[index] = 0;
			for (tap = 0; tap < 18; tap++)
			{
				shiftedIndex = index * 2 + tap - 16;
				if (shiftedIndex < 0) shiftedIndex = 0 - shiftedIndex;
				if (shiftedIndex > DIM2 - 1) shiftedIndex = 2 * DIM2 - 1 - shiftedIndex;
				// Levels 2 and 3 filter the previous approximation rather than the raw bytes,
				// mirroring at that level's own length.
				approx2[index] = approx2[index] + approx1[shiftedIndex] * RLD[tap];
				detail2[index] = detail2[index] + approx1[shiftedIndex] * RHD[tap];
			}
			if (detail2[index] >= 2)
				detail2[index] = detail2[index] - 2;
			else if (detail2[index] <= -2)
				detail2[index] = detail2[index] + 2;
			else
				detail2[index] = 0;
		}
		
		for (index = 0; index < DIM4; index++)
		{
			approx3[index] = 0;
			detail3[index] = 0;
			for (tap = 0; tap < 18; tap++)
			{
				shiftedIndex = index * 2 + tap - 16;
				if (shiftedIndex < 0) shiftedIndex = 0 - shiftedIndex;
				if (shiftedIndex > DIM3 - 1) shiftedIndex = 2 * DIM3 - 1 - shiftedIndex;
				approx3[index] = approx3[index] + approx2[shiftedIndex] * RLD[tap];
				detail3[index] = detail3[index] + approx2[shiftedIndex] * RHD[tap];
			}
			if (detail3[index] >= 1)
				detail3[index] = detail3[index] - 1;
			else if (detail3[index] <= -1)
				detail3[index] = detail3[index] + 1;
			else
				detail3[index] = 0;
		}
		
		// Each coarse index yields two outputs from 9 neighbouring coefficients: even outputs use
		// odd-numbered taps and odd outputs use even-numbered taps.
		for (index = 0; index < DIM4 - 8; index++)
		{
			reconstructed3[index * 2] = 0;
			reconstructed3[index * 2 + 1] = 0;
			for (tap = 0; tap < 9; tap++)
			{
				reconstructed3[index * 2] = reconstructed3[index * 2] + approx3[index + tap] * RLR[tap * 2 + 1] + detail3[index + tap] * RHR[tap * 2 + 1];
				reconstructed3[index * 2 + 1] = reconstructed3[index * 2 + 1] + approx3[index + tap] * RLR[tap * 2] + detail3[index + tap] * RHR[tap * 2];
			}
		}
		for (index = 0; index < DIM3 - 8; index++)
		{
			reconstructed2[index * 2] = 0;
			reconstructed2[index * 2 + 1] = 0;
			for (tap = 0; tap < 9; tap++)
			{
				// Upper levels use the signal rebuilt from the level below in place of their
				// approximation, adding back only their thresholded details.
				reconstructed2[index * 2] = reconstructed2[index * 2] + reconstructed3[index + tap] * RLR[tap * 2 + 1] + detail2[index + tap] * RHR[tap * 2 + 1];
				reconstructed2[index * 2 + 1] = reconstructed2[index * 2 + 1] + reconstructed3[index + tap] * RLR[tap * 2] + detail2[index + tap] * RHR[tap * 2];
			}
		}
		for (index = 0; index < DIM2 - 8; index++)
		{
			reconstructed1[index * 2] = 0;
			reconstructed1[index * 2 + 1] = 0;
			for (tap = 0; tap < 9; tap++)
			{
				reconstructed1[index * 2] = reconstructed1[index * 2] + reconstructed2[index + tap] * RLR[tap * 2 + 1] + detail1[index + tap] * RHR[tap * 2 + 1];
				reconstructed1[index * 2 + 1] = reconstructed1[index * 2 + 1] + reconstructed2[index + tap] * RLR[tap * 2] + detail1[index + tap] * RHR[tap * 2];
			}
		}
		
		fdata = new byte[DIM];
		double max1 = 0, min1 = 255;
		double max2 = 0, min2 = 255;
		
		for (int q = 0; q < DIM; ++q)
		{
			double d = reconstructed1[q];
			// Clamps to 0..255 and truncates; the cast stores values above 127 as negative bytes,
			// so 200.7 becomes 200, stored as -56 and read back as 200 with & 0xFF.
			if (d < 0.0) d = 0.0;
			else if (d > 255.0) d = 255.0;
			
			fdata[q] = (byte)d;
		}
		
		Log.d("filter", "min1=" + min1 + ",max1=" + max1 + ";min2=" + min2 + ",max2=" + max2);
		
		return fdata;
	}
}

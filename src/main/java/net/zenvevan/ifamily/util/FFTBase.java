package net.zenvevan.ifamily.util;

/**
 * Radix-2 fast Fourier transform; the output is scaled by 1/sqrt(n).
 */
public class FFTBase {
	/**
	 * @param r the real part of the complex number<br>
	 * @param i the imaginary part of the complex number<br>
	 * @param isInverse true for a backward FT and false for a forward FT<br>
	 * @return an arrangement with real and imaginary values alternated, or null if the length is not a power of 2<br>
	 */
	public static double[] fft(double[] r, double[] i, boolean isInverse) {
		// i must have at least r.length entries. Neither input array is modified, because both are
		// copied first.
		int count = r.length;
		// Negated for the inverse, which flips the sign of every twiddle angle.
		double doublePIinv = 2 * Math.PI;
		double lgcount = (Math.log(count) / Math.log(2));
		double root;

		int intlgcount = (int) lgcount;
		if (lgcount - intlgcount != 0) {
			System.out.println("The number of elements is not a power of 2.");
			return null;
		}
		double[] realarray = new double[r.length];
		double[] imagarray = new double[i.length];
		int countinv2 = count / 2;
		double arg, c, s, real, imag;
		int lgcount1 = intlgcount - 1;
		int index;
		int y;
		int k;

		if (isInverse) {
			doublePIinv *= -1;
		}
		for (k = 0; k < count; k++) {
			realarray[k] = r[k];
			imagarray[k] = i[k];
		}
		// butterfly passes: each element is combined with its partner half a block away
		for (int lgcountindex = 1; lgcountindex <= intlgcount; lgcountindex++) {
			// The inner loop moves y through the lower half of a block, and the outer step then
			// skips the upper half.
			for (y = 0; y < count; y += countinv2) {
				for (int xindex = 1; xindex <= countinv2; xindex++, y++) {
					// The block number, bit-reversed, gives the twiddle exponent for this pass.
					index = y >> lgcount1;
					index = bitreverseReference(index, intlgcount);
					arg = (doublePIinv * index) / count;
					c = Math.cos(arg);
					s = Math.sin(arg);

					int pairkx = y + countinv2;
					// The partner is multiplied by cos(arg) − i·sin(arg).
					real = (c * realarray[pairkx]) + (s * imagarray[pairkx]);
					imag = (c * imagarray[pairkx]) - (s * realarray[pairkx]);
					// The partner is written first because it needs the old value at y.
					realarray[pairkx] = realarray[y] - real;
					imagarray[pairkx] = imagarray[y] - imag;
					realarray[y] += real;
					imagarray[y] += imag;
				}
			}
			lgcount1 -= 1;
			countinv2 /= 2;
		}
		// reorder the results into natural order
		for (k = 0; k < count; k++) {
			index = bitreverseReference(k, intlgcount);
			if (index > k) {
				double tempReal = realarray[k];
				double tempImag = imagarray[k];
				realarray[k] = realarray[index];
				imagarray[k] = imagarray[index];
				realarray[index] = tempReal;
				imagarray[index] = tempImag;
			}
		}
		double[] rvalue = new double[2 * count];
		index = 0;
		// Both directions are scaled by 1/sqrt(n), e.g. 0.5 for n = 4, so forward then inverse
		// gives back the input.
		root = 1 / Math.sqrt(count);

		for (k = 0; k < rvalue.length; k += 2) {
			rvalue[k] = realarray[index] * root;
			rvalue[k + 1] = imagarray[index] * root;
			index++;
		}
		return rvalue;
	}
	/**
	 * @param index the value whose low bits are reversed
	 * @param count the number of bits to reverse
	 * @return the bit-reversed index<br>
	 */
	private static int bitreverseReference(int index, int count) {
		// The low bit of index is shifted into rvalue each round, e.g. 6 (110) over 3 bits gives 3
		// (011).
		int rvalue = 0;
		int inv;
		for (int c = 1; c <= count; c++) {
			inv = index / 2;
			rvalue = 2 * rvalue + (index - 2 * inv);
			index = inv;
		}
		return rvalue;
	}
}

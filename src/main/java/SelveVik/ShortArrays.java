/*
 * Provides a static helper that sets every short array element to 1024.
 */
package SelveVik;

import java.util.Arrays;

public abstract class ShortArrays {

	public static final void fillDefault(short[] values) {
		Arrays.fill(values, (short) 1024);
	}

}

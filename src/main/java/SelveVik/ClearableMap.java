/*
 * An Integer-to-Integer HashMap whose release() clears every entry.
 */
package SelveVik;

import java.util.HashMap;

/**
 * 可释放的
 * 
 */
public class ClearableMap extends HashMap<Integer, Integer> implements Releasable {
	@Override
	public void release() {
		clear();
	}
}

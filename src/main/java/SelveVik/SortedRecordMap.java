package SelveVik;

import java.util.LinkedHashMap;

/**
 * Maps a column of one table to the equivalent column of a correlated table, in the order the
 * pairs were recorded.
 */
public class SortedRecordMap extends LinkedHashMap<SelectItem, SelectItem> {
	private static final long serialVersionUID = 1L;
}

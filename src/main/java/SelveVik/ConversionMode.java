/*
 * Holds read, update and insert handling as bit flags in one int: bits 16-23 for read, 8-15 for
 * update and 0-7 for insert, with names mapped both ways by the two tables. The parse methods OR
 * in named flags from a comma list, fill each group left empty with the null or empty default, and
 * fall back to the whole default mode when a group gets more than one flag.
 */
package SelveVik;

import java.util.Hashtable;

public class ConversionMode {
	private final static Hashtable<String, Integer> nameToValue= new Hashtable<String, Integer>();
	private final static Hashtable<Integer, String> valueToName= new Hashtable<Integer, String>();
	static {
		nameToValue.put("READASNULL", 0x010000);
		nameToValue.put("READASEMPTY", 0x020000);
		nameToValue.put("UPDATETONULL", 0x0100);
		nameToValue.put("UPDATETOEMPTY", 0x0200);
		nameToValue.put("IGNOREINUPDATE", 0x0400);
		nameToValue.put("INSERTASNULL", 0x01);
		nameToValue.put("INSERTASEMPTY", 0x02);
		nameToValue.put("IGNOREININSERT", 0x04);

		valueToName.put(0x010000, "READASNULL");
		valueToName.put(0x020000, "READASEMPTY");
		valueToName.put(0x0100, "UPDATETONULL");
		valueToName.put(0x0200, "UPDATETOEMPTY");
		valueToName.put(0x0400, "IGNOREINUPDATE");
		valueToName.put(0x01, "INSERTASNULL");
		valueToName.put(0x02, "INSERTASEMPTY");
		valueToName.put(0x04, "IGNOREININSERT");
	}

	public final static ConversionMode nullMode= new ConversionMode(0x010000 | 0x0100 | 0x01);
	public final static ConversionMode emptyMode= new ConversionMode(0x020000 | 0x0200 | 0x02);

	int mode;

	private ConversionMode(int v) {
		mode= v;
	}

	public final static ConversionMode parseEmptyMode(String s) {
		if (s != null && s.length() > 0)
			return parse(s, emptyMode,
			new int[] { nameToValue.get("READASEMPTY").intValue(),
			nameToValue.get("UPDATETOEMPTY").intValue(),
			nameToValue.get("INSERTASEMPTY").intValue() });
		else
			return emptyMode;
	}

	public final static ConversionMode parseNullMode(String s) {
		if (s != null && s.length() > 0)
			return parse(s, nullMode,
			new int[] { nameToValue.get("READASNULL").intValue(),
			nameToValue.get("UPDATETONULL").intValue(),
			nameToValue.get("INSERTASNULL").intValue() });
		else
			return nullMode;
	}

	/**
	 * Example with parseNullMode("readasempty,insertasnull"): read is 0x02, update is 0 so 0x0100
	 * is added, insert is 0x01, giving 0x020101; "readasnull,readasempty" sets two read bits and
	 * returns nullMode.
	 */
	private final static ConversionMode parse(String s, ConversionMode defaultMode, int[] connectionModes) {
		ConversionMode newMode= new ConversionMode(0);
		newMode.addFlags(s);

		int readMode= newMode.getReadBits();
		if (readMode == 0)
			newMode.mode|= connectionModes[0];
		else if (bitCount(readMode) > 1)
			return defaultMode;

		int updateMode= newMode.getUpdateBits();
		if (updateMode == 0)
			newMode.mode|= connectionModes[1];
		else if (bitCount(updateMode) > 1)
			return defaultMode;

		int insertMode= newMode.getInsertBits();
		if (insertMode == 0)
			newMode.mode|= connectionModes[2];
		else if (bitCount(insertMode) > 1)
			return defaultMode;

		return newMode;
	}

	private static int bitCount(int i) {
		int count= 0;
		// Each step clears the lowest set bit, so 0x0300 takes two steps and counts 2.
		for (; i != 0; i&= i - 1)
			count++;
		return count;
	}

	public void addFlags(String flags) {
		// Names are matched after upper-casing and unknown names are skipped; bits are ORed in, so
		// flags already set are kept.
		String[] parts= StringUtil.split(flags, true, ',');
		for (int i= 0; i < parts.length; i++) {
			String s= parts[i].toUpperCase();
			if (nameToValue.containsKey(s))
				mode|= nameToValue.get(s).intValue();
		}
	}

	private int getReadBits() {
		return ((mode >> 16) & 0xFF);
	}

	private int getUpdateBits() {
		return ((mode >> 8) & 0xFF);
	}

	private int getInsertBits() {
		return (mode & 0xFF);
	}

	public String getUpdateMode() {
		// Returns null unless the update bits equal exactly one named value.
		return valueToName.get(mode & 0xFF00);
	}

	public String getInsertMode() {
		return valueToName.get(mode & 0xFF);
	}
}

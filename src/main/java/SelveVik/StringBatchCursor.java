/*
 * Steps through a flat string array from the response's property table in records of 19 entries.
 * offset starts at -19 so the first advance lands on 0, and itemAt reads relative to the current
 * record.
 */
package SelveVik;

public class StringBatchCursor {
	private String[] items;
	private int offset;

	public StringBatchCursor(NameList2 response) {
		this.items = response.getPropertyTable();
		this.offset = -19;
	}

	public boolean advance() {
		if (this.items == null) {
			return false;
		}
		// Stops when the next record would start at or past the end; with 38 items, offsets 0 and
		// 19 are visited.
		if (this.offset + 19 >= this.items.length) {
			return false;
		}
		this.offset += 19;
		return true;
	}

	public boolean hasError() {
		try {
			// Entry 8 is parsed strictly with true as default; any exception, including reading
			// before the first advance, counts as an error.
			String errorString = itemAt(8);
			return StringUtil.parseBooleanStrict(errorString, true);
		} catch (Exception e) {
			return true;
		}
	}

	public String itemAt(int index) {
		// Indexes outside 0..18 give null without touching the array.
		if ((-1 >= index) || (index >= 19))
			return null;
		return this.items[(this.offset + index)];
	}
}

/*
 * Stores two Segment references and appends SourceItem values to a list; nothing here reads them
 * back.
 */
package SelveVik;

import java.util.ArrayList;

class SourceHolder {
	private Segment first = null;
	private Segment second = null;
	private ArrayList <SourceItem> items = new ArrayList<SourceItem>();

	public void setFirst(Segment first) {
		this.first = first;
	}

	public void setSecond(Segment second) {
		this.second = second;
	}

	public void addItem(SourceItem item) {
		items.add(item);
	}
}

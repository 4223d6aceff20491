package SelveVik;

import java.util.ArrayList;

/**
 * Holds two segments and an ordered list of parts; nothing is read back out of it here.
 */
class SourceHolder {
	private Segment first = null;
	private Segment second = null;
	private ArrayList <SegmentPart> items = new ArrayList<SegmentPart>();

	public void setFirst(Segment first) {
		this.first = first;
	}

	public void setSecond(Segment second) {
		this.second = second;
	}

	public void addItem(SegmentPart item) {
		items.add(item);
	}
}

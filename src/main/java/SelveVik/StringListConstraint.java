/*
 * Describes a type 1 session config made of width, height, index and an optional list of allowed
 * strings, with optional text per string. getMinLength and getLength return height, getMaxLength
 * returns index and getAlignment returns width. matches accepts a value when the list is empty or
 * contains it, and equalsConfig compares the numbers and item counts but not the items themselves.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

public class StringListConstraint extends AbstractSessionConfig {
	private int width= 0;
	private Vector items;
	private Hashtable attributes;
	private int height= 0;
	/**
	 * Stays -1 until setIndex is called.
	 */
	private int index= -1;

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public void setIndex(int i) {
		index= i;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int h) {
		height= h;
	}

	public int getMinLength() {
		return height;
	}

	public int getMaxLength() {
		return index;
	}

	// the length a value is padded to
	public int getLength() {
		return height;
	}

	// the data type picks how a value is aligned (see AbstractColumnFormatter.appendAligned)
	public int getAlignment() {
		return width;
	}

	public boolean hasCodes() {
		return hasItems();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int w) {
		width= w;
	}

	public void addItem(String item) {
		if (items == null)
			items= new Vector();
		items.add(item);
	}

	/**
	 * The key is always listed as an item, but its value is stored only when it is not empty.
	 */
	public void addEntry(String key, String value) {
		if (attributes == null)
			attributes= new Hashtable();

		addItem(key);
		if (value != null && value.length() > 0)
			HashtableUtil.put(attributes, key, value);
	}

	public String getEntry(String key) {
		if (attributes != null && HashtableUtil.size(attributes) > 0)
			return (String) HashtableUtil.get(attributes, key);
		else
			return "";
	}

	public boolean hasItems() {
		return items != null && items.size() > 0;
	}

	public boolean matches(String value) {
		// An empty value passes when the inherited isEmpty holds, even if it is not in the list.
		if (isEmpty() && StringUtils2.isEmpty(value))
			return true;

		if (hasItems())
			return items.indexOf(value) >= 0;
		else
			return true;
	}

	@Override
	public boolean equalsConfig(AbstractSessionConfig aco) {
		if (aco.getType() != 1)
			return false;
		if (!super.equalsConfig(aco))
			return false;
		StringListConstraint other= (StringListConstraint) aco;

		Vector v1= items;
		Vector v2= other.items;
		int s1= (v1 != null) ? v1.size() : 0;
		int s2= (v2 != null) ? v2.size() : 0;

		return (width == other.width &&
		height == other.height &&
		index == other.index &&
		s1 == s2);
	}
}

/*
 * Stores named attributes as a map from name to slot index plus a vector of values, with optional
 * prefixes that resolve unqualified names. Names are lower-cased on insert unless case-sensitive,
 * and lookupIndex tries the exact name, then its prefix-qualified forms, then its lower-cased
 * form. A slot that gets several values holds a Vector of them: addAttribute turns a String into a
 * two-element Vector, and pendingNulls records slots added with a null value so the next value
 * makes them [null, value]. assignFrom, the copy helpers and collectMatches read the map and
 * vectors directly.
 */
package SelveVik;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class ItemAttributes {
	/**
	 * Maps a name to its slot in values; a new name gets the current map size as its slot, e.g.
	 * the third name gets 2.
	 */
	private HashMap nameIndex;
	private Vector values;
	private Vector prefixes;
	private boolean caseSensitive;

	/**
	 * Slot indexes whose value was added as null by addAttribute; created on the first
	 * addAttribute call.
	 */
	Vector<Integer> pendingNulls = null;

	/**
	 * Set when a null slot is recorded and cleared when the last recorded slot is removed.
	 */
	boolean hasPendingNulls = false;

	/**
	 * Passes the same map and vectors to the new object, so changes made through either object are
	 * seen by both.
	 */
	public static ItemAttributes shallowCopy(ItemAttributes src) {
		return new ItemAttributes(src.isCaseSensitive(), src.nameIndex,
				src.values, src.getPrefixes());
	}

	/**
	 * Copies map entries and value slots into new containers, but the value objects, Vector values
	 * included, are shared; prefixes are not copied and case sensitivity is kept.
	 */
	public static ItemAttributes deepCopy(ItemAttributes src)
			throws CodedException2 {
		if (src == null)
			return null;

		ItemAttributes dest = new ItemAttributes(src.isCaseSensitive());
		HashMap destIndex = dest.getNameIndex();
		for (Enumeration e = Collections.enumeration(src.nameIndex.keySet()); e
				.hasMoreElements();) {
			String key = (String) e.nextElement();
			destIndex.put(key, (Integer) src.nameIndex.get(key));
		}

		Vector destValues = dest.getValues();
		destValues.setSize(src.values.size());
		for (int i = 0; i < src.values.size(); i++)
			destValues.setElementAt(src.values.elementAt(i), i);

		return dest;
	}

	/**
	 * Works in two modes: when this object has no names yet, its map, values and prefixes are
	 * refilled from src; otherwise src's values are merged by name through putValue, and names
	 * already present keep their slots.
	 */
	public void assignFrom(ItemAttributes src) throws CodedException2 {
		if (src == null)
			return;

		// 如果 src 的内容为空则直接返回
		if (src.nameIndex == null || src.nameIndex.size() <= 0)
			return;

		// 如果原对象nameIndex为空或者没有内容则直接拷贝
		if (nameIndex == null || nameIndex.size() <= 0) {
			if (nameIndex == null)
				nameIndex = new HashMap();
			else
				nameIndex.clear();

			for (Enumeration e = Collections.enumeration(src.nameIndex.keySet()); e
					.hasMoreElements();) {
				Object key = e.nextElement();
				Object value = src.nameIndex.get(key);
				nameIndex.put(key, value);
			}

			if (src.values != null) {
				if (values == null)
					values = new Vector();
				else
					values.clear();

				for (Object element : src.values)
					values.add(element);
			}

			if (src.prefixes != null) {
				if (prefixes == null)
					prefixes = new Vector();
				else
					prefixes.clear();

				for (Object element : src.prefixes)
					prefixes.add(element);
			}
		} else {
			// The slot array must hold every in-range slot index, so its size is the larger of the
			// name count and the value count, e.g. 3 names with 5 values gives 5.
			int size = src.nameIndex.size();

			if (src.values != null && src.values.size() > size)
				size = src.values.size();

			String[] names = new String[size];

			Vector exceedNameArray = null;

			for (Enumeration e = Collections.enumeration(src.nameIndex.keySet()); e
					.hasMoreElements();) {
				String key = (String) e.nextElement();

				if (key == null)
					continue;

				int index = (Integer) src.nameIndex.get(key);

				// A slot at or beyond that size lies past src's values, so such names are added
				// below with null.
				if (index < size) {
					names[index] = key;
				} else {
					if (exceedNameArray == null)
						exceedNameArray = new Vector();

					exceedNameArray.add(key);
				}
			}

			int srcValuesSize = src.values == null ? 0 : src.values.size();

			for (int index = 0; index < size; index++) {
				String key = names[index];

				if (key == null)
					continue;

				// Walking by slot order makes new names get slots here in the same order as in
				// src.
				putValue(key, index < srcValuesSize ? src.values.elementAt(index)
						: null);
			}

			if (exceedNameArray != null) {
				// 索引超出范围的名字，值全部置为 null
				for (int index = 0; index < exceedNameArray.size(); index++)
					putValue((String) exceedNameArray.get(index), null);
			}
		}
	}

	public ItemAttributes() {
		this.caseSensitive = false;
		this.prefixes = new Vector();
		this.nameIndex = new HashMap();
		this.values = new Vector();
	}

	public ItemAttributes(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		this.prefixes = new Vector();
		this.nameIndex = new HashMap();
		this.values = new Vector();
	}

	public ItemAttributes(boolean caseSensitive, HashMap nameIndex,
			Vector values, Vector prefixes) {
		super();

		this.caseSensitive = caseSensitive;
		this.prefixes = prefixes;
		this.nameIndex = nameIndex;
		this.values = values;
	}

	public boolean isCaseSensitive() {
		return this.caseSensitive;
	}

	/**
	 * Switching to case-insensitive is refused once any name exists; switching to case-sensitive
	 * is accepted at any time.
	 */
	public void setCaseSensitive(boolean newVal) throws CodedException2 {
		if (newVal == false) {
			if (this.nameIndex.size() > 0) {
				throw new CodedException2("RSBItem",
						"An item that already has attributes cannot be "
								+ "changed from case-sensitive to case-insensitive.");
			}
		}

		this.caseSensitive = newVal;
	}

	public HashMap getNameIndex() {
		return nameIndex;
	}

	public void setNameIndex(HashMap nameIndex) {
		this.nameIndex = nameIndex;
	}

	public Vector getValues() {
		return values;
	}

	// 索引只接受 0..4096，超出范围直接忽略
	public void setValueAt(Object value, int index) {
		if ((index < 0) || (index > 4096))
			return;

		// Grows the vector with null slots to fit, e.g. index 5 on a 2-element vector makes it 6
		// long.
		if (this.values.size() < (index + 1))
			this.values.setSize(index + 1);

		this.values.setElementAt(value, index);
	}

	public Object getValue(String attName) {
		Object value = null;

		int index = indexOf(attName);

		return valueAt(index);
	}

	/**
	 * Gives null for a negative or past-the-end index, so getValue on an unknown name yields null.
	 */
	public Object valueAt(int index) {
		if (index < 0 || index + 1 > values.size())
			return null;

		return values.get(index);
	}

	/**
	 * A single String is wrapped in a new one-element Vector and a stored Vector is returned as
	 * is; any other value, null included, gives null.
	 */
	public Vector getAllValues(String attName) {
		Vector valArray = null;

		Object value = getValue(attName);

		if (value instanceof String) {
			valArray = new Vector();

			valArray.add(value);
		} else if (value instanceof Vector) {
			valArray = (Vector) value;
		}

		return valArray;
	}

	/**
	 * A negative index means no index was given: it is an error when the Vector holds more than
	 * one value and otherwise picks element 0. A plain value answers only index 0 or a negative
	 * one, e.g. index 1 on a String gives null.
	 */
	public Object getValueAt(String attName, int index) throws CodedException2 {
		Object value = getValue(attName);

		if (value instanceof Vector) {
			Vector array = (Vector) value;

			if (array.size() > 1 && index < 0) {
				throw new CodedException2("rsb:item", "More than one value is "
						+ "available for the attribute '" + attName
						+ "'. Please be explicit by using a name "
						+ "of the form attrname#1.");
			}

			if (index < 0)
				index = 0;

			value = (index < array.size() ? array.get(index) : null);
		} else if (index > 0) {
			value = null;
		}

		return value;
	}

	public void setValues(Vector values) {
		this.values = values;
	}

	public Vector getPrefixes() {
		return this.prefixes;
	}

	public void setPrefixes(Vector prefixes) {
		this.prefixes = prefixes;
	}

	/**
	 * Puts each stored name matching the mapping into params with an empty string. A name splits
	 * into schema and short name at the first colon unless an '@' comes before it: 'ns:id' has
	 * schema 'ns', while 'a@b:c' has no schema. The schema must match pmap.prefix as a pattern, or
	 * be empty when no prefix is set. The short name is compared with pmap.name by pattern or
	 * exactly, and a mapping with an index flag but no index text matches nothing.
	 */
	public void collectMatches(ParamMapping pmap, HashMap params,
			boolean allowRequest) {
		for (Enumeration e = Collections.enumeration(this.nameIndex.keySet()); e
				.hasMoreElements();) {
			String paramSchema = null;

			boolean found = false;

			boolean schemaMatch = false;
			boolean nameMatch = false;

			String pname = (String) e.nextElement();
			String schemaName = "";
			String shortName = pname;
			int colIdx = pname.indexOf(':');

			if (colIdx != -1) {
				int ahIdx = pname.indexOf('@');

				if (ahIdx >= 0 && colIdx > ahIdx) {
					colIdx = -1;
				}
			}

			if (colIdx != -1) {
				schemaName = pname.substring(0, colIdx);
				shortName = pname.substring(colIdx + 1);
			}

			if (pmap.prefix != null) {
				if (AngleBracketWildcardMatcher.matchPattern(schemaName, pmap.prefix)) {
					schemaMatch = true;
				}
			} else {
				if (schemaName.equals("")) {
					schemaMatch = true;
				}

				// 特殊处理：开关 5 打开且名字模式为 * 时，任何 schema 都匹配
				if (ConnectionConfig.isFlagSet(5) && pmap.name.equals("*")) {
					schemaMatch = true;
				}
			}

			if (pmap.name != null) {
				if (pmap.hasWildcard) {
					if (AngleBracketWildcardMatcher.matchPattern(shortName, pmap.name)) {
						nameMatch = true;
					}
				} else {
					if (pmap.name.equals(shortName)) {
						nameMatch = true;
					}
				}
			}

			if (schemaMatch == true && nameMatch == true && !(pmap.hasIndex && pmap.indexText == null)) {
				params.put(pname, "");
			}
		}
	}

	public int indexOf(String name) {
		return lookupIndex(name, false);
	}

	/**
	 * Returns -1 for an empty map or a null or empty name. The lower-cased retry runs only when
	 * neither this object nor the caller asks for case sensitivity, e.g. 'Name' not found retries
	 * 'name'.
	 */
	public int lookupIndex(String name, boolean forceCaseSensitive) {
		int index = -1;

		if ((nameIndex.size() <= 0) || (name == null) || (name.length() <= 0))
			return index;

		index = findIndex(name);

		/*
		 * 如果没找到则进行标准化名字再找。先找原名再找标准名可以让原名优先级最高。
		 */
		if (index == -1 && (caseSensitive == false)
				&& (forceCaseSensitive == false)) {
			String normalName = StringUtil.toLowerCaseInvariant(name);

			if (name.equals(normalName) == false)
				index = findIndex(normalName);
		}

		return index;
	}

	/**
	 * An unqualified name that is not found directly is tried as prefix:name for each prefix in
	 * order, and the first hit wins; e.g. prefixes [a, b] try 'a:x' then 'b:x'.
	 */
	private int findIndex(String name) {
		Object idxObject = nameIndex.get(name);

		if (idxObject == null) {
			int idx = name.indexOf(':');

			if ((idx == -1) && (prefixes != null)) {
				int size = prefixes.size();

				for (int i = 0; i < size; i++) {
					String prefix = (String) prefixes.elementAt(i);

					idxObject = nameIndex.get(prefix + ":" + name);

					if (idxObject != null)
						break;
				}
			}
		}

		return (idxObject == null ? -1 : (Integer) idxObject);
	}

	public boolean addValue(String name, String value, int index,
			boolean isRequest) throws CodedException2 {
		setAttributeAt(name, value, index);

		return true;
	}

	public void addAttribute(String name, String value) throws CodedException2 {
		// pendingNulls 记录值为 null 的索引
		if (pendingNulls == null)
			pendingNulls = new Vector<Integer>();

		if (caseSensitive == false)
			name = StringUtil.toLowerCaseInvariant(name);

		// Here the name is already lower-cased when case-insensitive, so the lookup is told to
		// skip its lower-case retry.
		int index = lookupIndex(name, caseSensitive == false);

		if (index == -1) {
			int size = nameIndex.size();
			nameIndex.put(name, size);

			setValueAt(value, size);

			if (value == null) {
				pendingNulls.add(size);
				hasPendingNulls = true;
			}
		} else {
			Object valObj = null;

			if (values.size() > index)
				valObj = values.get(index);

			// A null slot listed in pendingNulls was added with a null value, so the new value
			// joins it as [null, value]; any other null slot is simply overwritten.
			if (valObj == null) {
				int nullPos = -1;

				if (hasPendingNulls)
					nullPos = pendingNulls.indexOf(index);

				if (nullPos >= 0) {
					Vector<Object> varray = new Vector<Object>();
					varray.add(null);
					varray.add(value);

					setValueAt(varray, index);

					pendingNulls.remove(nullPos);

					if (pendingNulls.size() == 0)
						hasPendingNulls = false;

				} else {
					setValueAt(value, index);

					if (value == null) {
						pendingNulls.add(index);
						hasPendingNulls = true;
					}
				}
			} else if (valObj instanceof String) {
				// A second value for a String slot makes it [old, new]; a third one is appended to
				// that Vector.
				Vector<Object> varray = new Vector<Object>();
				varray.add(valObj);
				varray.add(value);

				setValueAt(varray, index);
			} else if (valObj instanceof Vector) {
				Vector vector = (Vector) valObj;
				vector.add(value);
			}
		}
	}

	/**
	 * Index -1 replaces the whole value, and index 0 for an unknown name stores a plain value. A
	 * positive index, or a slot already holding a Vector, stores into a Vector padded with nulls:
	 * an existing 'x' with index 2 gives ['x', null, value].
	 */
	public void setAttributeAt(String name, String value, int index) {
		if (index == -1) {
			putValue(name, value);
		} else {
			Object oldValue = null;

			int nameIndex = indexOf(name);

			if (nameIndex == -1 && index == 0) {
				putValue(name, value);
			} else if (nameIndex != -1 && values.size() > nameIndex) {
				oldValue = values.get(nameIndex);
			}

			if ((oldValue instanceof Vector) || (index > 0)) {
				Vector valArray = null;
				Object newValue = null;

				if (!(oldValue instanceof Vector)) {
					valArray = new Vector();
					valArray.add(oldValue);

					while (valArray.size() < index)
						valArray.add(null);

					valArray.add(value);

					putValue(name, valArray);
				} else {
					valArray = (Vector) oldValue;

					while (valArray.size() <= index)
						valArray.add(null);

					valArray.set(index, value);
				}
			} else {
				putValue(name, value);
			}
		}
	}

	/**
	 * An unknown name is appended at the slot equal to the current map size; a known name has its
	 * slot overwritten.
	 */
	public void putValue(String name, Object value) {
		if (this.caseSensitive == false) {
			name = StringUtil.toLowerCaseInvariant(name);
		}

		int index = indexOf(name);

		if (index == -1) {
			index = this.nameIndex.size();
			this.nameIndex.put(name, index);
		}

		setValueAt(value, index);
	}

	/**
	 * A null list drops all values but keeps the name map, so every name then reads null;
	 * otherwise only the slots of the listed names are set to null.
	 */
	public void clearValues(Vector names) throws CodedException2 {
		if (names == null) {
			values = new Vector();
			return;
		}

		for (int i = 0; i < names.size(); i++) {
			String name = (String) (caseSensitive == false ? StringUtil
					.toLowerCaseInvariant((String) names.elementAt(i)) : names
					.elementAt(i));
			int idx = lookupIndex(name, caseSensitive == false);

			if (idx != -1 && values.size() > idx) {
				values.setElementAt(null, idx);
			}
		}
	}

	/**
	 * One line per slot, written as [i]=value and ended by CRLF.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < values.size(); i++) {
			// A Vector value is printed through its own toString.
			Object value = values.elementAt(i);

			result.append("[").append(i).append("]").append("=");
			result.append(value);
			result.append("\r\n");
		}

		return result.toString();
	}
}

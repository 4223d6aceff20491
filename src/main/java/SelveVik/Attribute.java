package SelveVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An item of the script engine: named attributes, each holding one value or a list of values
 * (stored as a Vector), plus namespace declarations and child items. Values live in an
 * ItemAttributes, so an item can wrap a row's name index and value vector directly.
 * A name "attr#n" addresses the n-th value (1-based) of attr. The boolean taken by the readers
 * says whether the name is resolved (case-normalized, tried under each declared prefix) or must
 * match a stored name exactly.
 */
public class Attribute {
	public String name;
	private ItemAttributes values;
	private final LinkedHashMap<String, String> namespaces = new LinkedHashMap<String, String>();
	private final ArrayList children = new ArrayList();
	private Attribute parent;
	private boolean item;
	private HashMap map;
	private Vector childVector;
	private String content;
	private boolean completed;
	private boolean postData;

	public Attribute() {
		this("", new ItemAttributes(false));
	}

	public Attribute(String name) {
		this(name, new ItemAttributes(false));
	}

	public Attribute(String name, boolean caseSensitive, boolean item) {
		this(name, new ItemAttributes(caseSensitive));
		this.item = item;
	}

	public Attribute(String name, ItemAttributes values) {
		this.name = name;
		this.values = values == null ? new ItemAttributes(false) : values;
		if (this.values.getPrefixes() == null)
			this.values.setPrefixes(new Vector());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ItemAttributes getItemAttributes() {
		return values;
	}

	// ---- lookup -------------------------------------------------------------------------

	private static int indexSuffix(String name) {
		int hash = name.lastIndexOf('#');
		if (hash <= 0 || hash == name.length() - 1)
			return -1;
		for (int i = hash + 1; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i)))
				return -1;
		}
		return hash;
	}

	private int find(String name, boolean resolve) {
		if (name == null)
			return -1;
		return values.lookupIndex(name, !resolve);
	}

	/**
	 * All values of a name as a Vector (a single value is wrapped), or null when it has none.
	 * "attr#n" gives a one-element Vector holding the n-th value.
	 */
	public Vector getValues(String name, boolean resolve) {
		if (name == null)
			return null;
		int hash = indexSuffix(name);
		int nth = -1;
		if (hash > 0 && find(name, resolve) == -1) {
			nth = Integer.parseInt(name.substring(hash + 1));
			name = name.substring(0, hash);
		}
		Object v = values.valueAt(find(name, resolve));
		Vector all;
		if (v == null)
			return null;
		if (v instanceof Vector) {
			all = (Vector) v;
		} else {
			all = new Vector();
			all.add(v);
		}
		if (nth < 0)
			return all;
		if (nth < 1 || nth > all.size() || all.get(nth - 1) == null)
			return null;
		Vector one = new Vector();
		one.add(all.get(nth - 1));
		return one;
	}

	public String getValue(String name, boolean resolve) throws CodedException2 {
		Vector all = getValues(name, resolve);
		if (all == null || all.isEmpty())
			return null;
		Object first = all.get(0);
		return first == null ? null : first.toString();
	}

	/**
	 * The index-th value (1-based) of a name, or null.
	 */
	public String getValueAt(String name, boolean resolve, int index) throws CodedException2 {
		Vector all = getValues(name, resolve);
		if (all == null || index < 1 || index > all.size())
			return null;
		Object v = all.get(index - 1);
		return v == null ? null : v.toString();
	}

	public int getCount(String name, boolean resolve) throws CodedException2 {
		Vector all = getValues(name, resolve);
		return all == null ? 0 : all.size();
	}

	/**
	 * The names that match a wildcard pattern ("*", "rss:*", "@*"); null matches every name.
	 */
	public Vector getNames(String pattern, boolean resolve) {
		Vector result = new Vector();
		HashMap index = values.getNameIndex();
		String[] byIndex = new String[index.size()];
		ArrayList extra = new ArrayList();
		for (Object key : index.keySet()) {
			int i = (Integer) index.get(key);
			if (i >= 0 && i < byIndex.length && byIndex[i] == null)
				byIndex[i] = (String) key;
			else
				extra.add(key);
		}
		ArrayList ordered = new ArrayList();
		for (String n : byIndex) {
			if (n != null)
				ordered.add(n);
		}
		ordered.addAll(extra);
		for (Object o : ordered) {
			String n = (String) o;
			if (values.valueAt(values.lookupIndex(n, true)) == null)
				continue;
			if (pattern == null || pattern.equals("*")
					|| (resolve ? AngleBracketWildcardMatcher.matchPattern(n.toLowerCase(), pattern.toLowerCase())
							: AngleBracketWildcardMatcher.matchPattern(n, pattern)))
				result.add(n);
		}
		return result;
	}

	/**
	 * The name stored at a value position, or null.
	 */
	public String getItemValue(int position) {
		for (Object key : values.getNameIndex().keySet()) {
			if (((Integer) values.getNameIndex().get(key)) == position)
				return (String) key;
		}
		return null;
	}

	/**
	 * The stored name a reference resolves to, or null.
	 */
	public String getKey(String name) {
		int idx = find(name, true);
		return idx == -1 ? null : getItemValue(idx);
	}

	public boolean hasValue(String name) {
		return getValues(name, true) != null;
	}

	// ---- writing ------------------------------------------------------------------------

	/**
	 * Replaces the values of a name; "attr#n" sets only the n-th value. A null value removes it.
	 */
	public void setValue(String name, String value) {
		int hash = indexSuffix(name);
		if (hash > 0) {
			setIndexedValue(name.substring(0, hash), value, Integer.parseInt(name.substring(hash + 1)) - 1);
			return;
		}
		if (value == null) {
			dropValue(name);
			return;
		}
		values.putValue(name, value);
	}

	/**
	 * Sets the value at a 0-based position of a name's value list, padding with nulls.
	 */
	public void setIndexedValue(String name, Object value, int index) {
		values.setAttributeAt(name, value == null ? null : value.toString(), index);
	}

	/**
	 * Appends a value to a name's values.
	 */
	public void add(String name, String value) throws CodedException2 {
		values.addAttribute(name, value);
	}

	public void addValues(String name, Vector list) throws CodedException2 {
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++) {
			Object v = list.get(i);
			add(name, v == null ? null : v.toString());
		}
	}

	/**
	 * Replaces all values of a name with the list (a copy); null or empty removes the name.
	 */
	public void setValues(String name, Vector list) {
		if (list == null || list.isEmpty()) {
			dropValue(name);
		} else if (list.size() == 1) {
			values.putValue(name, list.get(0));
		} else {
			values.putValue(name, new Vector(list));
		}
	}

	public void setObject(String name, Object value) {
		setValue(name, value == null ? null : value.toString());
	}

	/**
	 * Removes a name: its value slot is cleared, so it no longer counts among the names.
	 */
	public void remove(String name) throws CodedException2 {
		dropValue(name);
	}

	private void dropValue(String name) {
		if (name == null)
			return;
		int idx = find(name, true);
		if (idx != -1)
			values.setValueAt(null, idx);
	}

	/**
	 * Removes every name that matches a wildcard pattern.
	 */
	public void removeAttributes(String pattern) {
		Vector names = getNames(pattern, true);
		for (int i = 0; i < names.size(); i++)
			dropValue((String) names.get(i));
	}

	public void rename(String from, String to) throws CodedException2 {
		Vector all = getValues(from, true);
		if (all == null)
			return;
		dropValue(from);
		setValues(to, all);
	}

	/**
	 * Drops every value, namespace and child.
	 */
	public void clear() {
		values.setNameIndex(new HashMap());
		values.setValues(new Vector());
		values.setPrefixes(new Vector());
		namespaces.clear();
		children.clear();
		map = null;
		childVector = null;
	}

	public void reset() {
		clear();
		content = null;
		completed = false;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void complete() {
		completed = true;
	}

	public boolean isComplete() {
		return completed;
	}

	public void setPostData(boolean postData) {
		this.postData = postData;
	}

	public boolean isPostData() {
		return postData;
	}

	// ---- namespaces ---------------------------------------------------------------------

	/**
	 * Declares prefix -> uri; the prefix is also tried when a bare name is looked up.
	 */
	public void declareNamespace(String prefix, String uri) {
		if (prefix == null)
			return;
		namespaces.put(prefix, uri);
		Vector prefixes = values.getPrefixes();
		if (!prefixes.contains(prefix))
			prefixes.add(prefix);
	}

	/**
	 * Makes the prefix the first one tried for bare names.
	 */
	public void setDefaultPrefix(String prefix) {
		if (prefix == null)
			return;
		Vector prefixes = values.getPrefixes();
		prefixes.remove(prefix);
		prefixes.add(0, prefix);
	}

	/**
	 * Adds prefixes under which bare names are also looked up.
	 */
	public void addAll(Vector prefixes) {
		for (int i = 0; i < prefixes.size(); i++) {
			if (!values.getPrefixes().contains(prefixes.get(i)))
				values.getPrefixes().add(prefixes.get(i));
		}
	}

	public String getNamespace(String prefix) {
		String uri = namespaces.get(prefix);
		if (uri == null && parent != null)
			return parent.getNamespace(prefix);
		return uri;
	}

	/**
	 * The prefix declared for a namespace uri, or null.
	 */
	public String resolvePrefix(String uri) {
		for (Map.Entry<String, String> e : namespaces.entrySet()) {
			if (e.getValue() != null && e.getValue().equals(uri))
				return e.getKey();
		}
		return parent == null ? null : parent.resolvePrefix(uri);
	}

	public HashMap getNamespaceMap() {
		return new HashMap(namespaces);
	}

	public Vector getNamespaces() {
		return new Vector(namespaces.keySet());
	}

	// ---- item structure -----------------------------------------------------------------

	public boolean isItem() {
		return item;
	}

	public void setItem(boolean item) {
		this.item = item;
	}

	public HashMap getMap() {
		return map;
	}

	public void setMap(HashMap map) {
		this.map = map;
	}

	public Vector getChildVector() {
		return childVector;
	}

	public void setChildVector(Vector childVector) {
		this.childVector = childVector;
	}

	public ArrayList getChildren() {
		return children;
	}

	public Attribute getParent() {
		return parent;
	}

	public void setParent(Attribute parent) {
		this.parent = parent;
	}

	public void addChild(Attribute child) {
		if (child == null)
			return;
		children.add(child);
		child.setParent(this);
	}

	/**
	 * Adds a child in place of one with the same name. A child without a name is refused
	 * unless passIfMissingKey is set, in which case it is skipped.
	 */
	public void attach(Attribute node, boolean passIfMissingKey) throws CodedException2 {
		if (node == null)
			return;
		if (node.name == null || node.name.length() == 0) {
			if (passIfMissingKey)
				return;
			throw new CodedException2("rsb:item", "An item without a name cannot be attached.");
		}
		for (int i = 0; i < children.size(); i++) {
			if (node.name.equals(((Attribute) children.get(i)).name)) {
				children.set(i, node);
				node.setParent(this);
				return;
			}
		}
		addChild(node);
	}

	/**
	 * The child with the given name; when inScope, the parents' children are searched too.
	 */
	public Attribute getChild(String key, boolean inScope) throws CodedException2 {
		for (int i = 0; i < children.size(); i++) {
			Attribute c = (Attribute) children.get(i);
			if (c.name != null && c.name.equals(key))
				return c;
		}
		return inScope && parent != null ? parent.getChild(key, true) : null;
	}

	// ---- copying ------------------------------------------------------------------------

	/**
	 * Copies every value of other into this item: with overwrite, names present in both take
	 * other's values; without it, they keep their own.
	 */
	public void merge(Attribute other, boolean overwrite) {
		if (other == null || other == this)
			return;
		Vector names = other.getNames(null, false);
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.get(i);
			if (overwrite || getValues(n, false) == null)
				setValues(n, other.getValues(n, false));
		}
		for (Map.Entry<String, String> e : other.namespaces.entrySet()) {
			if (overwrite || !namespaces.containsKey(e.getKey()))
				declareNamespace(e.getKey(), e.getValue());
		}
	}

	public void merge(Attribute other) {
		merge(other, true);
	}

	/**
	 * Replaces this item's values with other's; withChildren also takes over its children.
	 */
	public void copyFrom(Attribute other, boolean withChildren) {
		if (other == null || other == this)
			return;
		values.setNameIndex(new HashMap());
		values.setValues(new Vector());
		namespaces.clear();
		values.setPrefixes(new Vector());
		merge(other, true);
		item = other.item;
		map = other.map == null ? null : new HashMap(other.map);
		childVector = other.childVector == null ? null : new Vector(other.childVector);
		if (withChildren) {
			children.clear();
			for (int i = 0; i < other.children.size(); i++)
				addChild(copy((Attribute) other.children.get(i), true));
		}
	}

	public void copyFrom(Attribute other) {
		copyFrom(other, false);
	}

	/**
	 * A new item with the same name and values; withChildren copies the children as well.
	 */
	public static Attribute copy(Attribute src, boolean withChildren) {
		if (src == null)
			return null;
		Attribute result = new Attribute(src.name, new ItemAttributes(src.values.isCaseSensitive()));
		result.copyFrom(src, withChildren);
		return result;
	}

	/**
	 * A new item holding src's values and children; the lists are handed over, not copied.
	 */
	public static Attribute move(Attribute src, boolean withChildren) {
		if (src == null)
			return null;
		Attribute result = new Attribute(src.name,
				new ItemAttributes(src.values.isCaseSensitive(), src.values.getNameIndex(), src.values.getValues(), src.values.getPrefixes()));
		result.namespaces.putAll(src.namespaces);
		result.item = src.item;
		result.map = src.map;
		result.childVector = src.childVector;
		if (withChildren) {
			for (int i = 0; i < src.children.size(); i++)
				result.addChild((Attribute) src.children.get(i));
		}
		// src gets fresh containers, so later changes to it leave the moved values alone.
		src.values.setNameIndex(new HashMap());
		src.values.setValues(new Vector());
		src.values.setPrefixes(new Vector());
		return result;
	}

	/**
	 * A new item with the values whose names match the pattern.
	 */
	public Attribute select(String pattern, boolean resolve) {
		Attribute result = new Attribute(name, new ItemAttributes(values.isCaseSensitive()));
		Vector names = getNames(pattern, resolve);
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.get(i);
			result.setValues(n, getValues(n, false));
		}
		result.namespaces.putAll(namespaces);
		result.values.getPrefixes().addAll(values.getPrefixes());
		return result;
	}

	public HashMap asMap() {
		HashMap result = new HashMap();
		Vector names = getNames(null, false);
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.get(i);
			result.put(n, getValues(n, false));
		}
		return result;
	}

	public ArrayList getKeys() {
		return new ArrayList(getNames(null, false));
	}

	public boolean matches(String pattern, String value) {
		return value != null && AngleBracketWildcardMatcher.matchPattern(value, pattern);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Vector names = getNames(null, false);
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.get(i);
			sb.append(n).append('=').append(getValues(n, false)).append("\r\n");
		}
		return sb.toString();
	}

	// ---- other names callers use for the members above ------------------------------------

	public String getValue(String name) throws CodedException2 { return getValue(name, true); }
	/** The value an item reference parsed by NameUtil.parseItemRef names. */
	public String getValue(ParamMapping ref, boolean resolve) throws CodedException2 { return getValue(ref.fullName, resolve); }
	public String getString(String name, boolean resolve) throws CodedException2 { return getValue(name, resolve); }
	public String getString(String name) throws CodedException2 { return getValue(name, true); }
	public String findValue(String name, boolean resolve) throws CodedException2 { return getValue(name, resolve); }
	public String getAttribute(String name, boolean resolve) throws CodedException2 { return getValue(name, resolve); }
	public String getAttribute(String name) throws CodedException2 { return getValue(name, true); }
	public String getParameter(String name, boolean resolve) throws CodedException2 { return getValue(name, resolve); }
	public String getValueOrDefault(String name, boolean resolve) throws CodedException2 { return getValue(name, resolve); }
	public String getAttributeValue(String name) throws CodedException2 { return getValue(name, true); }
	public String get(String name) throws CodedException2 { return getValue(name, true); }
	public String getText(String name) throws CodedException2 { return getValue(name, true); }
	public String getFieldValue(String name) throws CodedException2 { return getValue(name, true); }
	public String lookup(String name) { return getRawValue(name, true); }
	public String getRawValue(String name, boolean resolve) {
		Vector all = getValues(name, resolve);
		return all == null || all.isEmpty() || all.get(0) == null ? null : all.get(0).toString();
	}
	public String getValueAt(String name, int index) throws CodedException2 { return getValueAt(name, true, index); }
	public String getParameterAt(String name, int index) throws CodedException2 { return getValueAt(name, true, index); }
	public String getValue(String name, int index) throws CodedException2 { return getValueAt(name, true, index); }
	public String getIndexedValue(String name, boolean resolve, int index) throws CodedException2 { return getValueAt(name, resolve, index); }
	public Vector getValues(String name) { return getValues(name, true); }
	public Vector getAll(String name, boolean resolve) { return getValues(name, resolve); }
	public Vector getParameters(String name, boolean resolve) { return getValues(name, resolve); }
	public int getCount(String name) throws CodedException2 { return getCount(name, true); }
	public int valueCount(String name) throws CodedException2 { return getCount(name, true); }
	public int countParameter(String name) throws CodedException2 { return getCount(name, true); }
	public int lengthOf(String name) throws CodedException2 { return getCount(name, true); }
	public int countValues(String name, boolean resolve) throws CodedException2 { return getCount(name, resolve); }
	public Vector getNames(String pattern) { return getNames(pattern, true); }
	public Vector listKeys(String pattern, boolean resolve) { return getNames(pattern, resolve); }
	public Vector listNames(String pattern, boolean resolve) { return getNames(pattern, resolve); }
	public Vector getElementNames(String pattern, boolean resolve) { return getNames(pattern, resolve); }
	public Vector getFieldNames(String pattern, boolean resolve) { return getNames(pattern, resolve); }
	public Vector findNames(String pattern) { return getNames(pattern, true); }
	public Vector getNamesMatching(String pattern) { return getNames(pattern, true); }
	public Vector keysWithPrefix(String pattern) { return getNames(pattern, true); }
	public Vector getKeys(String pattern) { return getNames(pattern, true); }
	public void put(String name, String value) { setValue(name, value); }
	public void set(String name, String value) { setValue(name, value); }
	public void setAttributeValue(String name, String value) { setValue(name, value); }
	public void setAttribute(String name, String value) { setValue(name, value); }
	public void setString(String name, String value) throws CodedException2 { setValue(name, value); }
	public void putValue(String name, String value) { setValue(name, value); }
	public void putAttribute(String name, String value) throws CodedException2 { setValue(name, value); }
	public void putAttr(String name, String value) throws CodedException2 { setValue(name, value); }
	public void storeAttribute(String name, String value) throws CodedException2 { setValue(name, value); }
	public void setField(String name, String value) { setValue(name, value); }
	public void putField(String name, String value) throws CodedException2 { setValue(name, value); }
	public void setProperty(String name, String value) throws CodedException2 { setValue(name, value); }
	public void assign(String name, String value) throws CodedException2 { setValue(name, value); }
	public void setVariable(String name, String value) { setValue(name, value); }
	public void store(String name, String value) { setValue(name, value); }
	public void setAttributeIndexed(String name, String value, int index) { setIndexedValue(name, value, index); }
	public void addValue(String name, String value) throws CodedException2 { add(name, value); }
	public void addField(String name, String value) throws CodedException2 { add(name, value); }
	public void putValues(String name, Vector list) { setValues(name, list); }
	public void putList(String name, Vector list) { setValues(name, list); }
	public void addList(String name, Vector list) throws CodedException2 { addValues(name, list); }
	public void clear(String name) throws CodedException2 { remove(name); }
	public void removeAttribute(String name) throws CodedException2 { remove(name); }
	public void removeFields(String pattern) { removeAttributes(pattern); }
	public void addNamespace(String prefix, String uri) { declareNamespace(prefix, uri); }
	public void setNamespace(String prefix, String uri) { declareNamespace(prefix, uri); }
	public String getNamespaceUri(String prefix) { return getNamespace(prefix); }
	public HashMap getAttributes() { return asMap(); }
	public void push(Attribute child) { addChild(child); }
	public void pushItem(Attribute child) { addChild(child); }
	public Attribute copyAttributes(String pattern, boolean resolve) { return select(pattern, resolve); }
	public static Attribute copyOf(Attribute src, boolean withChildren) { return copy(src, withChildren); }
}

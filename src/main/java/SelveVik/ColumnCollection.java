package SelveVik;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered list of metadata rows (tables, columns, keys, procedures...) with lookup by key,
 * filtering by parsed name patterns and sorting. Subclasses say what the key of a row is, what
 * its named parts are (CatalogName, SchemaName...) and how two rows compare.
 */
public abstract class ColumnCollection implements Comparator<Object> {
	protected final List<Object> rows;

	/** Component type of the array passed in, used by toArray. */
	private final Class<?> itemType;

	protected ColumnCollection(Object[] items) {
		this.itemType = items.getClass().getComponentType();
		this.rows = new ArrayList<Object>(Arrays.asList(items));
	}

	/**
	 * The name a row is looked up by in getByKey.
	 */
	protected abstract String getKey(Object item);

	/**
	 * The value of a named part of a row, matched by filter; by default the key.
	 */
	protected String getKeyVariant(Object item, String part) {
		return getKey(item);
	}

	/**
	 * Whether a row passes one filter. Match types come from ParsedName: 0 any value, 1 the whole
	 * text, 2 text at the start, 3 text at the end, 4 text inside, 5 a LIKE pattern; all ignore
	 * case. Other types (restriction codes) are for subclasses and pass here.
	 */
	protected boolean matchesCondition(Object item, int matchType, String pattern, String part) {
		if (matchType == 0 || pattern == null)
			return true;
		String value = getKeyVariant(item, part);
		switch (matchType) {
		case 1:
			return StringUtil.equalsIgnoreCase(pattern, value);
		case 2:
			return StringUtil.startsWithIgnoreCase(value, pattern);
		case 3:
			return StringUtil.endsWith(value, pattern, true);
		case 4:
			return value != null && StringUtil.containsIgnoreCase(value, pattern);
		case 5:
			return value != null && StringUtil.matchesLike(pattern, value);
		default:
			return true;
		}
	}

	protected void throwIndexOutOfRange(int index) throws CodedException2 {
		throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid index [{0}].", Integer.valueOf(index));
	}

	protected void throwKeyNotFound(String key) throws CodedException2 {
		throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid name '{0}'.", key);
	}

	/**
	 * Compares two names ignoring case; null sorts first.
	 */
	protected int compareKeys(String a, String b) {
		if (a == null)
			return (b == null) ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareToIgnoreCase(b);
	}

	public int size() {
		return this.rows.size();
	}

	public boolean isEmpty() {
		return this.rows.isEmpty();
	}

	public Object get(int index) throws CodedException2 {
		try {
			if (index < 0 || index >= this.rows.size())
				throwIndexOutOfRange(index);
		} catch (CodedException2 e) {
			throw asFunctionException(e);
		}
		return this.rows.get(index);
	}

	// ColumnList declares its lookups as throwing FunctionException.
	private static FunctionException asFunctionException(CodedException2 e) {
		return e instanceof FunctionException ? (FunctionException) e : new FunctionException(e.getCode(), e.getMessage(), e);
	}

	public void set(int index, Object item) {
		this.rows.set(index, item);
	}

	public void add(Object item) {
		this.rows.add(item);
	}

	public void remove(Object item) {
		this.rows.remove(item);
	}

	public void clear() {
		this.rows.clear();
	}

	/**
	 * Appends every item of the array; a null array adds nothing.
	 */
	public void addElements(Object[] items) {
		if (items != null)
			this.rows.addAll(Arrays.asList(items));
	}

	public void addAll(Object[] items) {
		addElements(items);
	}

	public void appendAll(ColumnCollection other) {
		if (other != null)
			this.rows.addAll(other.rows);
	}

	/**
	 * The live row list; changes to it change this collection.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getRows() {
		return (List<T>) this.rows;
	}

	/**
	 * Index of the first row whose key equals key, ignoring case, or -1.
	 */
	public int indexOfKey(String key) {
		for (int i = 0; i < this.rows.size(); i++) {
			if (StringUtil.equalsIgnoreCase(key, getKey(this.rows.get(i))))
				return i;
		}
		return -1;
	}

	public Object getByKey(String key) throws CodedException2 {
		int index = indexOfKey(key);
		try {
			if (index < 0)
				throwKeyNotFound(key);
		} catch (CodedException2 e) {
			throw asFunctionException(e);
		}
		return this.rows.get(index);
	}

	public String getKeyAt(int index) throws CodedException2 {
		return getKey(get(index));
	}

	/**
	 * A named value of the row's extra information, for rows that have one.
	 */
	public String getExtraInfo(int index, String name) throws CodedException2 {
		Object row = get(index);
		return (row instanceof StringLookup) ? ((StringLookup) row).lookup(name) : null;
	}

	public String getNamedExtraInfo(String key, String name) throws CodedException2 {
		Object row = getByKey(key);
		return (row instanceof StringLookup) ? ((StringLookup) row).lookup(name) : null;
	}

	/**
	 * Sorts the rows with compare; equal rows keep their order.
	 */
	public void sort() {
		Collections.sort(this.rows, this);
	}

	/**
	 * Keeps only the rows that pass every filter (ParsedName entries).
	 */
	public void filter(List filters) {
		if (filters == null || filters.isEmpty())
			return;
		List<Object> kept = new ArrayList<Object>(this.rows.size());
		for (Object row : this.rows) {
			boolean pass = true;
			for (Object f : filters) {
				ParsedName name = (ParsedName) f;
				String pattern = (name.matchType == 5) ? name.fullText : name.localPart;
				if (!matchesCondition(row, name.matchType, pattern, name.suffix)) {
					pass = false;
					break;
				}
			}
			if (pass)
				kept.add(row);
		}
		this.rows.clear();
		this.rows.addAll(kept);
	}

	/**
	 * The rows as an array of the item type given to the constructor.
	 */
	public Object[] toArray() {
		Object[] result = (Object[]) Array.newInstance(this.itemType, this.rows.size());
		return this.rows.toArray(result);
	}
}

/*
 * Keeps a named table of string replacements as two pairs of parallel lists, primary and
 * secondary, where a key's position selects its value. Lookups scan the keys in order and write
 * the value of the first match into the caller's TextBuffer, returning whether one was found. The
 * primary lists can instead be taken over from an element scope, after which reset and addMapping
 * act on that scope's lists. The modified flag and index are plain state for callers; reset clears
 * everything and sets index to -1.
 */
package SelveVik;

class MappingTable {
	// ======================================================================
	// VARIABLES
	// ======================================================================
	private StringList primaryKeys = new StringList();
	private StringList primaryValues = new StringList();
	private StringList secondaryKeys = new StringList();
	private StringList secondaryValues = new StringList();
	private TextBuffer name = new TextBuffer();
	private boolean modified;
	private int index;
	 
	// ======================================================================
	// CONSTRUCTOR
	// ======================================================================	
	public MappingTable() {
		// Calling reset here makes index start at -1 rather than 0.
		reset();
	}
	
	// ======================================================================
	// PUBLIC METHODS
	// ======================================================================
	public void reset() {
		primaryKeys.clear();
		primaryValues.clear();
		secondaryKeys.clear();
		secondaryValues.clear();
		name.clear();
		modified = false;
		index = -1;
	}
	
	public String getName() {
		return name.getText();
	}
	
	public void setName(String s) {
		name.setText(s);
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public void setModified(boolean f) {
		modified = f;
	}
	
	public void addMapping(String originalId, String replacementId) {
		primaryKeys.add(originalId);
		primaryValues.add(replacementId);
	}
	
	public void addSecondaryMapping(String originalId, String replacementId) {
		secondaryKeys.add(originalId);
		secondaryValues.add(replacementId);
	}
	
	/**
	 * An element scope (XmlElementScope) hands over its lists themselves, not copies: the prefixes
	 * become the primary keys and the namespaces the primary values.
	 */
	public void setAliasNamespaces(StringList aliases) {
		primaryKeys = aliases;
	}

	public void setElementNamespaces(StringList namespaces) {
		primaryValues = namespaces;
	}

	/** The prefix declared for the namespace, from a scope's aligned lists. */
	public static boolean matchNamespace(StringList namespaces, StringList aliases, String namespace, TextBuffer alias) {
		return lookup(namespaces, aliases, namespace, alias);
	}

	public boolean lookupPrimary(String text, TextBuffer output) {
		return lookup(primaryKeys, primaryValues, text, output);
	}
	
	/**
	 * A key at position i returns values.get(i), so values must reach at least that position; a
	 * duplicate key after the first is never reached.
	 */
	public static boolean lookup(StringList keys, StringList values, String text, TextBuffer output) {
		TextBuffer temp = new TextBuffer();
		temp.setText(text);
		
		for (int i = 0; i < keys.size(); i++) {
			if (temp.equalsText(keys.get(i))) {
				output.setText(values.get(i));
				return true;
			}
		}
		
		return false;
	}
	
	public boolean lookupSecondary(String text, TextBuffer output) {
		TextBuffer temp = new TextBuffer();
		temp.setText(text);
		
		for (int i = 0; i < this.secondaryKeys.size(); i++) {
			if (temp.equalsText(this.secondaryKeys.get(i))) {
				output.setText(this.secondaryValues.get(i));
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Compares with everything up to and including the first colon removed from both the text and
	 * each secondary key, e.g. 'xs:item' matches keys 'item' or 'ns:item'; text without a colon is
	 * compared whole.
	 */
	public boolean lookupIgnoringPrefix(String text, TextBuffer output) {
		int index;
		TextBuffer input = new TextBuffer();
		TextBuffer temp = new TextBuffer();
		
		input.setText(text);
		
		index = input.indexOf(":");
		if (index >= 0) {
			input.dropFirst(index + 1);
		}
		
		for (int i = 0; i < this.secondaryKeys.size(); i++) {
			temp.setText(this.secondaryKeys.get(i));
			index = temp.indexOf(":");
			if (index >= 0) {
				temp.dropFirst(index + 1);
			}
			
			if (input.equalsText(temp.getText())) {
				output.setText(this.secondaryValues.get(i));
				return true;
			}
		}
		
		return false;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int value) {
		this.index = value;
	}
	
	public void copyPrimaryTo(StringList target) {
		copyPrimaryTo(target, false);
	}
	
	public void copyPrimaryTo(StringList target, boolean distinct) {
		for (int i = 0; i < primaryKeys.size(); i++) {
			// With distinct set, keys already in target are skipped, so duplicates inside
			// primaryKeys are also added only once.
			if (!distinct || target.indexOf(primaryKeys.get(i)) == -1)
				target.add(primaryKeys.get(i));
		}
	}
	
	public void copyValuesTo(StringList target) {
		for (int i = 0; i < primaryValues.size(); i++) {
			// Unlike copyPrimaryTo, values are always deduplicated against target.
			if (target.indexOf(primaryValues.get(i)) == -1)
				target.add(primaryValues.get(i));
		}
	}
	
	public void copySecondaryTo(StringList target) {
		for (int i = 0; i < secondaryKeys.size(); i++) {
			// No deduplication here; every secondary key is appended.
			target.add(secondaryKeys.get(i));
		}
	}
	
	// ======================================================================
	// IMPLEMENTED METHODS - Object
	// ======================================================================
	@Override
	public String toString() {
		TextBuffer temp = new TextBuffer();
		
		temp.setText(name.toString());
		temp.append(": ");
		temp.append(primaryKeys.toString());
		
		return temp.toString();
	}
	
}

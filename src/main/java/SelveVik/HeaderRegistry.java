package SelveVik;

import java.util.Vector;

public class HeaderRegistry {
	private Vector<CliOption> entries = new Vector<CliOption>();

	public boolean hasEntry(String name) {
		// An absent name gives null, and this is true only when null is in the list.
		return entries.contains(findEntry(name));
	}
	
	/**
	 * A null name throws.
	 */
	private String[] findValues(String name) {
		Vector<String> allValues = new Vector<String>();
		for (CliOption entry : entries) {
			if (name.equals(entry.getShortName()) || name.equals(entry.getLongName()))
				allValues.addAll(entry.getValues());
		}
		
		// Returns null instead of an empty array, so callers need not check the length.
		return allValues.isEmpty() ? null : allValues.toArray(new String[allValues.size()]);
	}
	
	public String getFirstValue(String name) {
		String[] values = findValues(name);
		
		// Uses the first value of the first matching entry.
		return values == null ? null : values[0];
	}

	private CliOption findEntry(String name) {
		if (name == null)
			return null;
		// Option names keep their case: -P (port) and -p (password) are different options.
		for (CliOption entry : entries) {
			if (name.equals(entry.getShortName()) || name.equals(entry.getLongName()))
				return entry;
		}
		return null;
	}

	/**
	 * Duplicates are not checked; findEntry returns the earliest match.
	 */
	void addEntry(CliOption entry) {
		entries.add(entry);
	}
}

package SelveVik;

import java.util.List;

/**
 * Resolves values by name and lists the names it can resolve.
 */
public interface KeyLookup {

	public String lookup(String name) throws Exception;

	public List<String> getNames();

}

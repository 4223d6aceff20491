package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads and writes profiles by running the "rsbProfile" script with itself as the visitor that
 * collects the results.
 */
class ProfileHandler extends ReadOnlyItem implements Visitor {

	public static String profileSuffix = "_profile";//$NON-NLS-1$

	public String profileFilter = "*";//$NON-NLS-1$

	private Context session = null;
	private Resolvable transport = null;
	private Hashtable values = new Hashtable();

	public ProfileHandler(Context sess) {
		super();
		session = sess;
		itemName = profileSuffix;
	}

	/*
	create child item(but not add it as child)
	*/
	@Override
	public Attribute select(String filter, boolean create) {
		// The child is not registered anywhere and shares this handler's session.
		ProfileHandler child = new ProfileHandler(session);
		child.profileFilter = filter;
		return child;
	}

	@Override
	public String getValue(String profileKey, boolean allowLongProfile) throws CodedException2 {
		// Reload all profiles from the script, then look up the key
		Attribute src = session.newItem();
		src.put("action", "get");//$NON-NLS-1$ //$NON-NLS-1$
		Attribute dest = session.newItem();
		Attribute footer = session.newItem();

		// values is refilled by visit during this call, so the lookup sees the latest profiles; a
		// missing key gives null.
		session.runScript("rsbProfile", src, this, dest, footer);//$NON-NLS-1$

		String value = (String) values.get(profileKey);

		return value;
	}

	// A null value deletes the profile
	@Override
	public void setAttr(String profileKey, String profileValue) throws CodedException2 {
		Attribute src = session.newItem();

		if (profileValue == null) {
			src.put("action", "delete");
			src.put("profile:" + profileKey, "");
		} else {
			src.put("action", "update");//$NON-NLS-1$ //$NON-NLS-1$
			src.put("profile:" + profileKey, profileValue);//$NON-NLS-1$
		}

		Attribute dest = session.newItem();

		Attribute footer = session.newItem();
		session.runScript("rsbProfile", src, this, dest, footer);//$NON-NLS-1$
	}

	@Override
	public java.util.Vector getNames(String profileFilter, boolean allowLongProfile) {
		java.util.Vector list = new java.util.Vector();

		if (profileFilter == null) profileFilter = "*";//$NON-NLS-1$
		// A narrower filter set on this handler overrides the argument.
		if (!this.profileFilter.equals("*")) { //$NON-NLS-1$
			profileFilter = this.profileFilter;
		}

		//try to get the latest list first; failures leave the cached values
		try {
			Attribute src = session.newItem();
			src.put("action", "get");//$NON-NLS-1$ //$NON-NLS-1$
			Attribute dest = session.newItem();
			Attribute footer = session.newItem();

			session.runScript("rsbProfile", src, this, dest, footer);//$NON-NLS-1$
		} catch (Exception ex2) {
		}

		Enumeration keys = values.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();

			// A key is listed only if it matches both filters.
			if (AngleBracketWildcardMatcher.matchPattern(key, profileFilter) &&
					AngleBracketWildcardMatcher.matchPattern(key, this.profileFilter)) {
				list.add(key);
			}
		}

		return list;
	}

	// Collects the "profile:" attributes returned by the script
	@Override
	public void visit(Context sess, Attribute attrs) throws CodedException2 {
		Vector nms = attrs.keysWithPrefix("profile:*");
		// Cleared first, so profiles absent from the latest result disappear.
		values.clear();
		for (int i = 0; i < nms.size(); i++) {
			String atn = (String) nms.elementAt(i);
			String atv = attrs.get(atn);
			String shortName = atn.substring("profile:".length());//$NON-NLS-1$
			values.put(shortName, atv);
		}
	}
}

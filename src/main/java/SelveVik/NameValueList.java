/*
 * Ordered list of name/value string pairs, kept in two parallel vectors that add, resize and clear
 * change together, plus a namespace string. Indexed access is lenient: reads out of range return
 * the empty string, and writes out of range are ignored.
 */
package SelveVik;

import java.util.Vector;

public class NameValueList extends BaseObject {
	private Vector names = new Vector();
	private Vector values = new Vector();
	private String namespace = "";

	public NameValueList() {
	}

	/**
	 * The namespace is a fixed base with initiator or responder appended, depending on the flag.
	 */
	public NameValueList(boolean initiator) {
		namespace = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";//$NON-NLS-1$

		namespace += (initiator ? "initiator" : "responder");//$NON-NLS-1$ //$NON-NLS-1$
	}

	public String getFirstName() {
		if (names.size() > 0) {
			return (String) names.get(0);
		}

		return "";
	}

	public void add(String nm, String val) {
		names.add(nm);
		values.add(val);
	}

	public String getFirstValue() {
		if (values.size() > 0) {
			return (String) values.get(0);
		}

		return "";
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * @param namespace The namespace to set.
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public int size() {
		return names.size();
	}

	/**
	 * Growing pads both vectors with nulls, so getName and getValue return null for the new slots
	 * rather than the empty string. Shrinking drops the trailing pairs.
	 */
	public void resize(int newSize) {
		names.setSize(newSize);
		values.setSize(newSize);
	}

	// Returns "" for an index out of range
	public String getName(int index) {
		if (index >= 0 && index < names.size()) {
			return (String) names.get(index);
		}

		return "";
	}

	public void setName(int index, String name) {
		if (index >= 0 && index < names.size()) {
			names.setElementAt(name, index);
		}
	}

	public String getValue(int index) {
		if (index >= 0 && index < values.size()) {
			return (String) values.get(index);
		}

		return "";
	}

	public void setValue(int index, String value) {
		if (index >= 0 && index < values.size()) {
			values.setElementAt(value, index);
		}
	}

	/**
	 * Also resets the namespace, including one set by the constructor.
	 */
	public void clear() {
		names.clear();
		values.clear();
		namespace = "";
	}
}

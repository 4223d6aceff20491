package SelveVik;

import java.util.Hashtable;

/**
 * Context in which query expressions are resolved and evaluated: the session metadata, the value
 * accessors and converter, column and function resolution, and per-evaluation resources.
 */
public abstract class EvalContext {

	/**
	 * Objects kept for the life of the evaluation, by key. Values that are ThrowingActions are run
	 * by close().
	 */
	protected Hashtable<String, Object> resources;

	/**
	 * Whether a string value may be taken as a date-time where one is expected.
	 */
	protected boolean acceptDateTimeString;

	/**
	 * Values of the special names (CURRENT_DATE, GETDATE...), filled by the subclass.
	 */
	protected Hashtable<String, Object> specialValues;

	public abstract ConnectionView getMetadataSource();

	public abstract ValueAccessor getClientAccessor();

	public abstract ValueAccessor getServerAccessor();

	public abstract SqlTypeConverter getConverter();

	public abstract Callback2 getCallback();

	public abstract ColumnDescriptor resolveColumn(NamedTypeBase column) throws Exception;

	public abstract Routine resolveFunction(FunctionCallExpr function) throws Exception;

	public boolean isAcceptDateTimeString() {
		return acceptDateTimeString;
	}

	public Hashtable<String, Object> getSpecialValues() {
		return specialValues;
	}

	public Object get(String key) {
		return resources == null ? null : resources.get(key);
	}

	public void put(String key, Object value) {
		if (resources == null) {
			resources = new Hashtable<String, Object>();
		}
		if (value == null) {
			resources.remove(key);
		} else {
			resources.put(key, value);
		}
	}

	/**
	 * Releases the resources; subclasses run their cleanup first and then call this.
	 */
	public void close() {
		if (resources != null) {
			resources.clear();
		}
	}
}

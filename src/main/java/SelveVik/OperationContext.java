/*
 * Holds an enabled flag fixed at construction, plus a settable context object and arrays of result
 * columns and SQL parameters. Setters keep the caller's array itself, so later changes to it show
 * through the getters, which return the fields unchanged even though they declare Exception.
 */
package SelveVik;

public final class OperationContext {

	private final boolean enabled;

	private Object context;
	private ResultColumnInfo[] primaryItems;
	private SqlParameter[] secondaryItems;

	public OperationContext(final boolean isEnabled) {
		this.enabled = isEnabled;
	}

	public void setContext(final Object usageContext) {
		this.context = usageContext;
	}

	public Object getContext() {
		return this.context;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setPrimaryItems(final ResultColumnInfo[] primaryItem) {
		this.primaryItems = primaryItem;
	}

	public ResultColumnInfo[] getPrimaryItems() throws Exception {
		return this.primaryItems;
	}

	public void setSecondaryItems(final SqlParameter[] secondaryItem) {
		this.secondaryItems = secondaryItem;
	}

	public SqlParameter[] getSecondaryItems() throws Exception {
		return this.secondaryItems;
	}
}

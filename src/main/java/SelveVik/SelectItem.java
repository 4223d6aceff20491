/*
 * Declares the operations of a select-list item: its table source, text, buffers, state, options
 * and a text description, plus copy and duplicate operations that may throw. hasAlias is the only
 * method with a body.
 */
package SelveVik;

public interface SelectItem extends FlagHolder {
	TableSource getRecord();

	void setRecord(TableSource record);

	String getText();

	AbstractNode getBuffer();

	AbstractNode getSecondaryBuffer();

	boolean isActive();

	void setState(int state);

	int getStatus();

	void applyUpdate(int n, ColumnDescriptor nodeProvider);

	void handle(SqlExpression context);

	void copyFrom(
			SelectItem other) throws Exception;

	void setEnabled(boolean enabled);

	SelectItem duplicate()
			throws Exception;

	SelectItem withOption(int index,
			ChildCollection options)
			throws Exception;

	int getOptionCount();

	ChildCollection getOptions();

	StringBuilder describe(
			StringBuilder builder) throws Exception;
	/** The item was written with an alias. */
	default boolean hasAlias() {
		// getAlias is not declared here, so it comes through FlagHolder; any non-empty result
		// counts as an alias.
		return !StringUtil.isEmpty(getAlias());
	}
}

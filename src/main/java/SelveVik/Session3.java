package SelveVik;

/**
 * Contract for a session object; copy, duplicate and describe may throw checked exceptions.
 */
public interface Session3 extends FlagHolder {
	TableSource getRecord();

	void setRecord(TableSource record);

	String getText();

	AbstractNode getBuffer();

	AbstractNode getSecondaryBuffer();

	boolean isActive();

	void setState(int state);

	int getStatus();

	void applyUpdate(int n, ColumnInfo2 nodeProvider);

	void handle(SqlExpression context);

	void copyFrom(
			Session3 other) throws Exception;

	void setEnabled(boolean enabled);

	Session3 duplicate()
			throws Exception;

	Session3 withOption(int index,
			ChildCollection options)
			throws Exception;

	int getOptionCount();

	ChildCollection getOptions();

	StringBuilder describe(
			StringBuilder builder) throws Exception;
	/** The item was written with an alias. */
	default boolean hasAlias() {
		return !StringUtil.isEmpty(getAlias());
	}
}

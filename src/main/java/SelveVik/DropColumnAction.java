/*
 * Fixes the command type to DROP_COLUMN and passes the columns and the caller's option to the base
 * block, with the two middle flags set to false and true.
 */
package SelveVik;

public final class DropColumnAction extends AbstractQueryBlock {
	public DropColumnAction(CloneableList<DdlColumnDefinition> columns,
			boolean option) {
		super(CommandType.DROP_COLUMN, columns, false, true, option);
	}
}

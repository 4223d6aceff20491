package SelveVik;

/**
 * Base payload that holds a command source, a replaceable list of column definitions and three
 * flags fixed at construction. Only the item list can change later, through setItems, which stores
 * the list it is given as is.
 */
public abstract class AbstractQueryBlock extends AbstractPayload
{
	protected final CommandType source;
	protected CloneableList<DdlColumnDefinition> items;
	protected final boolean allowDuplicates;
	protected final boolean ordered;
	protected final boolean grouped;

	public CloneableList<DdlColumnDefinition> getItems() {
		return items;
	}

	public boolean isAllowDuplicates() {
		return allowDuplicates;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public boolean isOrdered() {
		return ordered;
	}

	public CommandType getSource() {
		return source;
	}

	protected AbstractQueryBlock(CommandType src, CloneableList<DdlColumnDefinition> items, boolean removeDuplicates, boolean grouped, boolean ordered) {
		this.source = src;
		this.items = items;
		this.allowDuplicates = removeDuplicates;
		this.ordered = grouped;
		this.grouped = ordered;
	}

	/**
	 * Starts with a fresh empty item list and all three flags false.
	 */
	protected AbstractQueryBlock(CommandType src) {
		this(src, new CloneableList<DdlColumnDefinition>(), false, false, false);
	}

	public void setItems(CloneableList<DdlColumnDefinition> value) {
		items = value;
	}
}

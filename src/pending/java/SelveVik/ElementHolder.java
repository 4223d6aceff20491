package SelveVik;

/**
 * Holds a constraint type and its expression list, both fixed at construction.
 */
public abstract class ElementHolder {

	private final ConstraintType owner;
	private final ColumnList<Expression> itemList;

	protected ElementHolder(ConstraintType owner, ColumnList<Expression> itemList) {
		this.owner = owner;
		this.itemList = itemList;
	}

	public ConstraintType getOwner() {
		return owner;
	}

	public ColumnList<Expression> getItemList() {
		return itemList;
	}

}

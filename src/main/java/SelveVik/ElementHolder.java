/*
 * Abstract holder for a ConstraintType owner and a list of NamedTypeBase items, both set once at
 * construction and returned unchanged.
 */
package SelveVik;

public abstract class ElementHolder {

	private final ConstraintType owner;
	private final CloneableList<NamedTypeBase> itemList;

	protected ElementHolder(ConstraintType owner, CloneableList<NamedTypeBase> itemList) {
		this.owner = owner;
		this.itemList = itemList;
	}

	public ConstraintType getOwner() {
		return owner;
	}

	public CloneableList<NamedTypeBase> getItemList() {
		return itemList;
	}

}

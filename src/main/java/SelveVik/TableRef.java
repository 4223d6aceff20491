package SelveVik;

/**
 * One side of a join as OverlapChecker sees it: the table's name and the name of the table it is
 * linked to.
 */
final class TableRef {

	private final String name;
	private final String linkedName;

	public TableRef(String name, String linkedName) {
		this.name = name;
		this.linkedName = linkedName;
	}

	public String getName() {
		return name;
	}

	public String getLinkedName() {
		return linkedName;
	}
}

package SelveVik;

class NodeList2 extends ValueList {
	public CoderBase getItem(int index) {
		// The cast throws if an item is not a CoderBase.
		return ( CoderBase) items.get(index);
	}
}

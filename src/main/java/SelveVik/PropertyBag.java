/*
 * Holds one attribute packet and a list of signature packets. clone builds a new bag whose
 * attribute packet and each signature packet are new objects given the originals' type and body
 * through setContent, so the two bags share no packet objects.
 */
package SelveVik;

import java.util.Vector;

class PropertyBag extends BaseObject implements Cloneable {
	private UserAttributePacket properties = new UserAttributePacket();
	private Vector items = new Vector();

	public PropertyBag() {
		properties.reset();
	}

	void copyProperties(UserAttributePacket properties) {
		this.properties.setContent(properties.getType(), properties.getBody());
	}

	public UserAttributePacket getProperties() {
		return properties;
	}

	public void addItem(SignaturePacket item) {
		items.add(item);
	}

	/**
	 * Adds the stored packets themselves, not copies, to the given vector in insertion order.
	 */
	public void copyItemsTo(Vector bag) {
		for (int j = 0; j < items.size(); j++) {
			bag.add((PgpPacket) items.get(j));
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		PropertyBag bag = new PropertyBag();
		bag.copyProperties(this.properties);

		for (int i = 0; i < items.size(); i++) {
			SignaturePacket prop2 = new SignaturePacket();
			SignaturePacket p = (SignaturePacket) items.get(i);
			prop2.setContent(p.getType(), p.getBody());
			bag.items.add(prop2);
		}

		return bag;
	}

}

/*
 * Gives named access to the positional children of an AmqpValue: getters read children 0 to 8
 * through orLong or orBoolean with 0 or false as the second argument, has methods call hasValue on
 * the same index, and setters store an ofUInt or ofBoolean value there. The constructor sets
 * descriptor 19 and type code 192 before any child is added.
 */
package SelveVik;

class AmqpFlow extends AmqpValue {
	public long getNextIncomingId() {
		return orLong(getChild(0), 0L);
	}

	public long getIncomingWindow() {
		return orLong(getChild(1), 0L);
	}

	public long getNextOutgoingId() {
		return orLong(getChild(2), 0L);
	}

	public long getOutgoingWindow() {
		return orLong(getChild(3), 0L);
	}

	public long getHandle() {
		return orLong(getChild(4), 0L);
	}

	public long getDeliveryCount() {
		return orLong(getChild(5), 0L);
	}

	public long getLinkCredit() {
		return orLong(getChild(6), 0L);
	}

	public long getAvailable() {
		return orLong(getChild(7), 0L);
	}

	public boolean isDrain() {
		return orBoolean(getChild(8), false);
	}

	public boolean hasNextIncomingId() {
		return hasValue(0);
	}

	public boolean hasNextOutgoingId() {
		return hasValue(2);
	}

	public boolean hasOutgoingWindow() {
		return hasValue(3);
	}

	public boolean hasHandle() {
		return hasValue(4);
	}

	public boolean hasDeliveryCount() {
		return hasValue(5);
	}

	public boolean hasLinkCredit() {
		return hasValue(6);
	}

	public boolean hasAvailable() {
		return hasValue(7);
	}

	public void setNextIncomingId(long value) {
		// Each setter writes the index its getter reads, so moving a field means changing both.
		setChild(ofUInt(value), 0);
	}

	public void setIncomingWindow(long value) {
		setChild(ofUInt(value), 1);
	}

	public void setNextOutgoingId(long value) {
		setChild(ofUInt(value), 2);
	}

	public void setOutgoingWindow(long value) {
		setChild(ofUInt(value), 3);
	}

	public void setHandle(long value) {
		setChild(ofUInt(value), 4);
	}

	public void setDeliveryCount(long value) {
		setChild(ofUInt(value), 5);
	}

	public void setLinkCredit(long value) {
		setChild(ofUInt(value), 6);
	}

	public void setDrain(boolean value) {
		setChild(ofBoolean(value), 8);
	}

	public AmqpFlow() {
		setDescriptor(ofULong(19L));
		setTypeCode(192);
	}
}

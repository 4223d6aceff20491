package SelveVik;

/**
 * The AMQP 1.0 attach performative (descriptor 18); its fields are the list children.
 */
class ConfigRecord2 extends AmqpValue {

	public ConfigRecord2() {
		setDescriptor(ofULong(18L));
		setTypeCode(0xC0);
	}
}

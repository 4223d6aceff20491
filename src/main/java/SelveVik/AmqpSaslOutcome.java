package SelveVik;

/**
 * The AMQP 1.0 sasl-outcome performative (descriptor 68); its fields are the list children.
 */
class AmqpSaslOutcome extends AmqpValue {

	public AmqpSaslOutcome() {
		setDescriptor(ofULong(68L));
		setTypeCode(0xC0);
	}
}

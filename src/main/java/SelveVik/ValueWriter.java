/*
 * AMQP described value with descriptor 0x29 and type code 0xC0; it holds a string child at index 0
 * and an unsigned int child at index 1.
 */
package SelveVik;

class ValueWriter extends AmqpValue {

    public ValueWriter() {
        setDescriptor(ofULong(0x29L));
        setTypeCode(0xC0);
    }

    public void unescapeJson(String value) {
        setChild(ofString(value), 0);
    }

    public void writeLong(long value) {
        setChild(ofUInt(value), 1);
    }
}

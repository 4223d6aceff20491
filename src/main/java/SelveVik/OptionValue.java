/*
 * AMQP value with descriptor 24 and type code 192 that carries one OptionRecord as its first
 * child.
 */
package SelveVik;

class OptionValue extends AmqpValue {
    public OptionValue() {
        this.setDescriptor(this.ofULong(24L));
        this.setTypeCode(192);
    }

    public void setRecord(OptionRecord record) {
        // The record always sits at child index 0, which is where getRecord reads it from.
        this.setChild(record, 0);
    }

    public OptionRecord getRecord() {
        return OptionRecord.fromRecord(this.getChild(0));
    }
}

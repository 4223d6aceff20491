package SelveVik;

// The typed signature-subpacket value, ScpOptionBase, under the name most subpacket classes use.
class AttributeValue extends ScpOptionBase {
}

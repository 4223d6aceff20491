package SelveVik;

/**
 * A concrete subclass with no added members.
 */
class SimpleAttributeList extends AttributeList {}

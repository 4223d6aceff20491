package SelveVik;

/**
 * An item of a ValueItemList. The sources ask nothing of it but its type: ValueItemList casts the
 * list's stored items to it, and no caller reads a member.
 */
class ValueItem
{
}

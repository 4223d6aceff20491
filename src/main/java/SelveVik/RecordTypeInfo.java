package SelveVik;

/**
 * A DNS record type as DnsRecord describes it: its mnemonic (RFC 1035 and later) and the names of
 * its RDATA fields in wire order.
 */
class RecordTypeInfo
{
  final String typeName;
  final String[] fieldNames;
  final int fieldCount;

  RecordTypeInfo(String typeName, String[] fieldNames)
  {
    this.typeName = typeName;
    this.fieldNames = fieldNames;
    this.fieldCount = fieldNames.length;
  }
}

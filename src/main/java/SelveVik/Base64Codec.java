package SelveVik;

/**
 * The byte/string conversions of ByteStringUtils under the name some callers use.
 */
class Base64Codec extends ByteStringUtils
{
}

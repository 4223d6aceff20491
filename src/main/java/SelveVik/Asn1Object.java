package SelveVik;

/**
 * The other name the sources use for AsnDecoder, the incremental BER element decoder and
 * encoder.
 */
class Asn1Object extends AsnDecoder
{
}

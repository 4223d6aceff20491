package SelveVik;

/**
 * A certificate read from a PKCS#12 CertBag, with the bag's localKeyId and friendlyName
 * attributes (RFC 7292 4.2); the localKeyId ties it to the key bag that carries the same value.
 * Fields default to empty strings and a null certificate.
 */
class StoreEntry
{
    String localKeyId = "";
    String friendlyName = "";
    CertificateHolder certificate = null;

    public StoreEntry()
    {
    }
}

package SelveVik;

import java.util.Vector;

/**
 * Receives the entries of a list operation.
 */
interface RecordVisitor
{
   /**
    * Receives one entry.
    */
   void visit(CertificateEntry entry, CertificateEntry keyEntry, String owner, String issuer, Vector<String> externals, byte[] serial, Vector<byte[]> subject);
}

/*
 * Callback interface through which results are reported piece by piece: numeric codes with
 * messages, counts and indexes, name pairs and triples, file entries with a size, flag arrays,
 * text and byte payloads. Every method returns void, so an implementation only receives data and
 * cannot answer through a return value.
 */
package SelveVik;

public interface ReportSink
{
    void reportCode(final int p0, final String p1);
    
    void reportNumbered(final String p0, final int p1, final String p2);
    
    void reportFileEntry(final String p0, final String p1, final String p2, final long p3, final String p4, final String p5);
    
    void reportCodeB(final int p0, final String p1);
    
    void reportCount(final int p0);
    
    void reportCodeC(final int p0, final String p1);
    
    void reportPair(final String p0, final String p1);
    
    void reportTriple(final int p0, final String p1, final String p2);
    
    void reportFlags(final String p0, final boolean[] p1);
    
    void reportAlias(final String p0, final String p1);
    
    void reportDetails(final String p0, final String p1, final String p2, final String p3, final String p4, final boolean p5);
    
    void reportBlob(final byte[] p0, final String p1, final String p2, final String p3, final boolean[] p4);
    
    void reportText(final String p0);
    
    void reportIndex(final int p0);
    
    void reportNamedIndex(final String p0, final int p1, final String p2);
    
    void reportRaw(final int p0, final long p1, final int p2, final byte[] p3);
}

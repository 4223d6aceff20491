/*
 * Extends TlsEventListener with trace callbacks for flagged status, levelled messages, categorised
 * events and raw byte data.
 */
package SelveVik;

public interface TraceListener2 extends TlsEventListener {
   void traceStatus(String name, String value, boolean[] flags);

   void traceLevel(int level, String message);

   void traceEvent(String category, String name, String value, String detail);

   void traceData(String category, String name, String type, byte[] data);

   void traceBytes(String name, byte[] data);
}

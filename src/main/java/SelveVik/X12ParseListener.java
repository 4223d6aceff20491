/*
 * Callbacks a parser uses to report errors by segment or element position and element values as
 * text or raw bytes.
 */
package SelveVik;

public interface X12ParseListener
{
   public void reportError(int segment_pos, String msg);
   public void reportElement(String loop_id, String segment_name, String element_name, String schema_name);
   public void reportBinaryElement(String loop_id, String segment_name, String element_name, byte[] value);
   public void reportErrorDetail(int element_pos, String element_id, String msg);
}

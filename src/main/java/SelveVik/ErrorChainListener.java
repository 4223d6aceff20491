/*
 * Callback pair that receives either plain text or a structured record with a string map.
 */
package SelveVik;

import java.util.Map;

public interface ErrorChainListener
{
    void onText(final String p0) throws Exception;
    
    void onRecord(final String p0, final int p1, final String p2, final String p3, final Map<String, String> p4) throws Exception;
}

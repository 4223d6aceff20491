/*
 * Declares six event callbacks: status flags, a code, a named range, name lists with their masks,
 * code-to-names pairs, and raw data with a location.
 */
package SelveVik;

public interface ShareCallback
{

  void onStatus( final int actual, final boolean[] datamask  );

  void onCode( final int code );

  void onRange( final String actualName, final int x, final int y, final String drawableName, final boolean[] mask );

  void onNames( final String[] allnames, final boolean[] allnamesmask );

  void onCodeNames( int code, String[] values );

  void onData(byte[] b, String location, long a, int a2);
}

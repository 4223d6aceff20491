/*
 * Holds one connection's settings as package-visible fields; the port starts at -1, text values at
 * null and each flag at false.
 */
package SelveVik;

public class ConnectionOptions
{
    // Instance values
   int                 port = -1;
   String              host = null;
   String              user = null;
   String              password = null;
   boolean             useSsl = false;
   String              database = null;
   String              schema = null;
   boolean             readOnly = false;
   boolean             autoCommit = false;
}

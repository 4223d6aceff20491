/*
 * Declares no members, so it behaves as PowerFunction2 under its own type name.
 */
package SelveVik;

public class SqlAnywhereCompatibility extends PowerFunction2
{

}

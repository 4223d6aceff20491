/*
 * Declares no members of its own and only extends DataSink.
 */
package SelveVik;

public interface RemoteInfoConstants
		extends DataSink
{
}

// EOF

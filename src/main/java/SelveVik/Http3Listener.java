/*
 * An HTTP/3 listener type that adds no members to QuicListener.
 */
package SelveVik;

public interface Http3Listener extends QuicListener 
{
	
}

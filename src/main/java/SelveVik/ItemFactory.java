/*
 * Builds a Deadline from a CommandPacket; creation may throw any exception.
 */
package SelveVik;

interface ItemFactory {
	
	Deadline create( CommandPacket item ) throws Exception;

}

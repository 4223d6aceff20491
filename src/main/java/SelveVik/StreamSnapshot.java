/*
 * Plain holder for a stream's state code, a pending list, and send and receive packet buffers, all
 * created empty with state 0.
 */
package SelveVik;

import java.util.Vector;

class StreamSnapshot extends CloneableBase
{
	public int state;
	public Vector pending;
	public PacketBuffer sendQueue;
	public PacketBuffer recvQueue;

	public StreamSnapshot()
	{
		super();
		this.pending = new Vector();
		this.sendQueue = new PacketBuffer();
		this.recvQueue = new PacketBuffer();
		this.state = 0;
	}
}

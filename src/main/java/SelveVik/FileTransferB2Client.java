/*
 * Upload session that passes both constructor arguments to its superclass and starts with two
 * empty packet buffers, an empty pending queue, empty name and value lists, and closed set to
 * false.
 */
package SelveVik;

class FileTransferB2Client extends B2UploadSession
{

	public FileTransferB2Client(Object first, Object second)
	{
		super(first, second);
		buffer = new PacketBuffer();
		pending = new LinkedQueue();
		secondaryBuffer = new PacketBuffer();
		names = new StringList();
		values = new StringList();
		closed = false;
	}

	private PacketBuffer buffer;
	private LinkedQueue pending;
	private PacketBuffer secondaryBuffer;
	private StringList names;
	private StringList values;
	public boolean closed;
}

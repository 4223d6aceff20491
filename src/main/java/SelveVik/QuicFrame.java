package SelveVik;

import java.util.Vector;

/**
 * Base frame type; create maps a type code to a subclass, and unknown codes get this base class,
 * which reads and writes nothing.
 */
class QuicFrame
{
	
	
	// Private constants
	
	private static final int FRAME_PADDING=0x00;
	private static final int FRAME_PING=0x01;
	private static final int FRAME_ACK_IMMEDIATE=0x02;
	private static final int FRAME_ACK_DELAYED=0x03;
	private static final int FRAME_RESET_STREAM=0x04;
	private static final int FRAME_STOP_SENDING=0x05;
	private static final int FRAME_CRYPTO=0x06;
	private static final int FRAME_NEW_TOKEN=0x07;
	private static final int FRAME_STREAM_START=0x08;
	private static final int FRAME_STREAM_END=0x0F;
	private static final int FRAME_MAX_DATA=0x10;
	private static final int FRAME_MAX_STREAM_DATA=0x11;
	private static final int FRAME_MAX_STREAMS_BID=0x12;
	private static final int FRAME_MAX_STREAMS_UNI=0x13;
	private static final int FRAME_DATA_BLOCKED=0x14;
	private static final int FRAME_STREAM_BLOCKED=0x15;
	private static final int FRAME_STREAMS_BLOCKED_BID=0x16;
	private static final int FRAME_STREAMS_BLOCKED_UNI=0x17;
	private static final int FRAME_NEW_CONNID=0x18;
	private static final int FRAME_RETIREADV=0x19;
	private static final int FRAME_PATHCHALLENGE=0x1A;
	private static final int FRAME_PATHRESPONSE=0x1B;
	private static final int FRAME_CLOSE_TRANSPORT=0x1C;
	private static final int FRAME_CLOSE_APPLICATION=0x1D;
	private static final int FRAME_HANDSHAKE_DONE=0x1E;
	
	
	// Shared variables
	
	protected int typeCode = -1;
	
	
	// Constructors
	
	public QuicFrame()
	{
	}
	
	
	// Public methods
	
	public int getTypeCode()
	{
		return typeCode;
	}
	
	public boolean isValid()
	{
		return true;
	}
	
	public void readFrom(VarIntBuffer buffer)
	{
	}
	
	public void writeTo(VarIntBuffer buffer)
	{
	}
	
	/**
	 * Size is measured by serialising into a scratch buffer.
	 */
	public int size()
	{
		// Create a buffer.
		VarIntBuffer frameBuffer = new VarIntBuffer();
		// Write the frame to the buffer.
		writeTo(frameBuffer);
		// Return the length of the buffer.
		return frameBuffer.length();
	}
	
	
	// Static methods
	
	public static QuicFrame create(int type)
	{
		QuicFrame frame = null;
		// Create a frame for the specified type.
		switch (type)
		{
			case FRAME_PADDING:
			{
				frame = new PaddingFrame();
				break;
			}
			case FRAME_PING:
			{
				frame = new PingFrame();
				break;
			}
			// Both ACK type codes share one frame class.
			case FRAME_ACK_IMMEDIATE:
			case FRAME_ACK_DELAYED:
			{
				frame = new AckFrame();
				break;
			}
			case FRAME_RESET_STREAM:
			{
				frame = new ResetStreamFrame();
				break;
			}
			case FRAME_STOP_SENDING:
			{
				frame = new StopSendingFrame();
				break;
			}
			case FRAME_CRYPTO:
			{
				frame = new CryptoFrame();
				break;
			}
			case FRAME_NEW_TOKEN:
			{
				frame = new NewTokenFrame();
				break;
			}
			// Every type from 0x08 to 0x0F is a stream frame; the low bits vary by frame.
			case FRAME_STREAM_START:
			case FRAME_STREAM_START + 1:
			case FRAME_STREAM_START + 2:
			case FRAME_STREAM_START + 3:
			case FRAME_STREAM_START + 4:
			case FRAME_STREAM_START + 5:
			case FRAME_STREAM_START + 6:
			case FRAME_STREAM_END:
			{
				frame = new StreamFrame();
				break;
			}
			case FRAME_MAX_DATA:
			{
				frame = new MaxDataFrame();
				break;
			}
			case FRAME_MAX_STREAM_DATA:
			{
				frame = new MaxStreamDataFrame();
				break;
			}
			case FRAME_MAX_STREAMS_BID:
			case FRAME_MAX_STREAMS_UNI:
			{
				frame = new MaxStreamsFrame();
				break;
			}
			case FRAME_DATA_BLOCKED:
			{
				frame = new DataBlockedFrame();
				break;
			}
			case FRAME_STREAM_BLOCKED:
			{
				frame = new StreamDataBlockedFrame();
				break;
			}
			case FRAME_STREAMS_BLOCKED_BID:
			case FRAME_STREAMS_BLOCKED_UNI:
			{
				frame = new StreamsBlockedFrame();
				break;
			}
			case FRAME_NEW_CONNID:
			{
				frame = new NewConnectionIdFrame();
				break;
			}
			case FRAME_RETIREADV:
			{
				frame = new RetireConnIdFrame();
				break;
			}
			case FRAME_PATHCHALLENGE:
			{
				frame = new PathChallengeFrame();
				break;
			}
			case FRAME_PATHRESPONSE:
			{
				frame = new PathResponseFrame();
				break;
			}
			// Both close types share one class, which is given its type code.
			case FRAME_CLOSE_TRANSPORT:
			{
				frame = new ConnectionCloseFrame(FRAME_CLOSE_TRANSPORT);
				break;
			}
			case FRAME_CLOSE_APPLICATION:
			{
				frame = new ConnectionCloseFrame(FRAME_CLOSE_APPLICATION);
				break;
			}
			case FRAME_HANDSHAKE_DONE:
			{
				frame = new HandshakeDoneFrame();
				break;
			}
			default:
			{
				// Use the base frame for anything else.
				frame = new QuicFrame();
				break;
			}
		}
		// Set the type code for the frame.
		frame.typeCode = type;
		// Return the new frame.
		return frame;
	}
	
	/**
	 * Parses frames until the buffer is empty; a base frame reads nothing, so an unknown type
	 * leaves its body to be read as further frames.
	 */
	public static Vector parseAll(byte[] packet)
	{
		// Create a new vector.
		Vector frames = new Vector();
		// Create a new VarIntBuffer from the packet.
		VarIntBuffer buffer = new VarIntBuffer(packet);
		// Continue while we can read a frame type.
		while (buffer.remaining() > 0)
		{
			// Create a frame for the type read.
			QuicFrame frame = QuicFrame.create((int) buffer.readVarInt());
			// Read the frame from the buffer.
			frame.readFrom(buffer);
			// Add the frame to the vector.
			frames.add(frame);
		}
		// Return any parsed frames.
		return frames;
	}

}

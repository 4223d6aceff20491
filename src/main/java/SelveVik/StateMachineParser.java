package SelveVik;

/**
 * Keeps track of the state transitions while reading a record.
 */
class StateMachineParser extends LengthPrefixFilter
{
	int flags = 0;
	int state = 100;
	PacketBuffer buffer = new PacketBuffer();

	public StateMachineParser(){
		// The first 3-byte chunk is skipped without being inspected.
		this.setExpectedLength(3);
		this.state = 100;
	}

	@Override
	public void onChunk(byte[] buf, int start, int end)
	{
		switch (state)
		{
			case 100:
			{
				//Next we need to read the flag byte
				this.state = 110;
				
				this.setExpectedLength(1);
				break;
			}
			case 110: // {flag byte}
			{	//expect 6 bytes next
				this.flags = buf[start];
				this.state = 120;
				this.setExpectedLength(6);
				break;
			}
			case 120:
			{	//the flag byte decides what is read next
				// Optional fields follow in the fixed order 0x04, 0x08, 0x10, 0x02, each read only
				// if its flag bit is set.
				if ((this.flags & 0x04) != 0){
					//Next we need to read a 2-byte length
					this.state = 130;
					this.setExpectedLength(2);
				}
				else if ((this.flags & 0x08) != 0) {
					this.state = 140;
					this.setExpectedLength(1);
				}
				else if ((this.flags & 0x10) != 0) {
					this.state = 150;
					this.setExpectedLength(1);
				}
				else if ((this.flags & 0x02) != 0) {
					this.state = 160;
					this.setExpectedLength(2);
				} else {
					//Nothing more to read
					this.setExpectedLength(0);
				}
				break;
			}			
			case 130:
			{	
				// Bytes 0x10, 0x01 give 16 + 256 = 272 bytes of data to read next.
				int level = (buf[start]&0xFF) +((buf[start+1]&0xFF)<<8);//unsigned, little-endian
				// A zero length skips the data chunk and goes straight to the next flagged field.
				if(level > 0)
				{
					this.state = 131;
					this.setExpectedLength(level);
					break;
				}
				//check if the flag byte has other options set
				if ((this.flags & 0x08) != 0)
				{
					this.state = 140;
					this.setExpectedLength(1);
				}
				else if ((this.flags & 0x10) != 0)
				{
					this.state = 150;
					this.setExpectedLength(1);
				}
				else if ((this.flags & 0x02) != 0)
				{
					this.state = 160;
					this.setExpectedLength(2);
				} else {
					//Nothing more to read
					this.setExpectedLength(0);
				}
			}
			break;
			case 131:
			{
				this.setExpectedLength(0);
				if ((this.flags & 0x08) != 0)
				{
					this.state = 140;//read exactly 1
					this.setExpectedLength(1);
				}
				else if ((this.flags & 0x10) != 0)
				{
					this.state = 150;//read exactly 1
					this.setExpectedLength(1);
				}
				else if ((this.flags & 0x02) != 0)
				{
					this.state = 160;
					this.setExpectedLength(2);
				} else {
					//Nothing more to read
					this.setExpectedLength(0);					
				}
			}
			break;			
			case 140:
			{	//a single byte; only a zero byte moves on
				int display = buf[start] & 0xFF;
				// A non-zero byte keeps the state and length unchanged, so another single byte is
				// read.
				if (display == 0)
				{
					//check if the flag byte has other options set
					if ((this.flags & 0x10) != 0)
					{
						this.state = 150;
						this.setExpectedLength(1);
					}
					else if ((this.flags & 0x02) != 0)
					{
						this.state = 160;
						this.setExpectedLength(2);
					} else {
						//Nothing more to read
						this.setExpectedLength(0);
					}
				}
			}
			break;
			case 150:
			{	//a single byte; only a zero byte moves on
				// This local shadows the field; the checks below still use this.flags.
				int flags = buf[start] & 0xFF;
				if (flags == 0)
				{
					//check if the flag byte has other options set
					if ((this.flags & 0x02) != 0)
					{
						this.state = 160;
						this.setExpectedLength(2);
					} else {
						//Nothing more to read
						this.setExpectedLength(0);
					}
				}
			}
			break;
			case 160:
			{
				// The last field ends the record.
				this.setExpectedLength(0);
			}
			break;
			default:
			{ //no op
			}
		}//switch

	}//onChunk

}//class StateMachineParser

/*
 * Decodes quoted-printable data across calls. Bytes held over in brest are placed in front of the
 * new input, =XX hex escapes become single bytes, an = followed by CRLF is dropped as a soft line
 * break, and other bytes are copied. An escape cut off at the end of the input is kept in brest
 * for the next call, and malformed escapes throw ProviderException.
 */
package SelveVik;

public class QuotedPrintableDecoder
{
  byte[] brest = new byte[0];
  
  public QuotedPrintableDecoder()
  {
    
  }
  
  public byte[] decode(byte[] b, int ofs, int len)
  {
    byte[] b0 = new byte[1], b_ = new byte[brest.length + len];    
    System.arraycopy(brest, 0, b_, 0, brest.length);
    System.arraycopy(b, ofs, b_, brest.length, len);
    int i = 0, i_ = 0, ch, ch1;
    ByteBuilder sb = new ByteBuilder();
    byte[] eb = new byte[2];

    while ( i < b_.length )
    {
      // i_ marks where the current sequence began, so a break leaves the whole unfinished escape
      // to be stored in brest.
      i_ = i;
      ch = b_[i++];
      if ( ch == '=' )
      {
        // handle soft linebreaks
        if ( i >= b_.length )
        {
          // incomplete sequence, kept for the next call
          break;
        }
        ch1 = b_[i++];
      
        if ( ch1 == '=' )
        {
          if ( i + 2 >= b_.length )
            // incomplete sequence, kept for the next call
            break;
          if ( b_[i++] != '\r' || b_[i++] != '\n' )
          {
            throw new ProviderException(1, "Protocol error.");
          }
          ch1 = b_[i++];
        }
        
        eb[0] = (byte)ch1; 
        if ( i >= b_.length )
        {
          // incomplete sequence, kept for the next call
          break;
        }
        eb[1] = b_[i++];
        
        if ( eb[0] == '\r' && eb[1] == '\n' )
        {
          i_ = i;
          continue;
        }
        if ( (((eb[0] < '0' || eb[0] > '9') && (eb[0] < 'A' || eb[0] > 'F') &&
              (eb[0] < 'a' || eb[0] > 'f')) ||
              (((eb[1] < '0') || (eb[1] > '9')) && (eb[1] < 'A' || eb[1] > 'F') &&
              (eb[1] < 'a' || eb[1] > 'f'))) )
        {
          throw new ProviderException(1, "Protocol error.");
        }
        // Hex digits map by subtracting 87 for a-f, 55 for A-F and 48 for 0-9. So =3D gives 3 << 4
        // | 13, the byte 0x3D.
        b0[0] = (byte)((byte)((eb[0] - (eb[0] >= 'a' ? 87 : (eb[0] >= 'A' ? 55 : 48))
          << 4) & 240) |
          (byte)(eb[1] - (eb[1] >= 'a' ? 87 : (eb[1] >= 'A' ? 55 : 48)) & 15));
        sb.append(b0, 0, 1);
      }
      else 
      {
        sb.appendInt(ch);
      }
      i_ = i;
    }
    
    brest = StringUtil2.copyRange(b_, i_, b_.length - i_);
    return sb.toBytes();
  }
  

}

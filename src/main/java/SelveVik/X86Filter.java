/*
 * Runs an x86 branch filter over buffers passed to read. total holds the stream position of the
 * next unprocessed byte, and state holds the mask of recent 0xE8/0xE9 bytes carried into the next
 * read; close clears that mask.
 */
package SelveVik;

class X86Filter implements ByteStream {
  int total = 0;
  int state;
  
  @Override
  public void close() {
    state = 0;
  }
  
  @Override
  public int read(byte[] bs, int i, boolean isStateful) {
    int res = convert(bs, i, total, state, isStateful);
    total += res;
    return res;
  }
  
  @Override
  public void write(byte[] bytes) {}
  
  private static boolean isMsbByte(int a) {
    return ((a & 0xff) == 0 || (a & 0xff) == 255);
  }
  
  // Rewrites the relative targets of x86 CALL/JMP (0xE8/0xE9) instructions between relative and absolute form.
  private int convert(byte[] data, int size, int pos, 
                      int state, boolean isEncoder) {
    byte[] SetX86JumpIf = { 1, 1, 1, 0, 1, 0, 0, 0 };
    byte[] maskToBitNumber = { 0, 1, 2, 2, 3, 3, 3, 3 };
    
    int bufferPos = 0;
    int prevMask = state & 0x7;
    // Fewer than 5 bytes cannot hold an opcode plus its 4-byte operand, so nothing is consumed.
    if (size < 5) {
      return 0;
    }
    
    // Operands count from the end of the 5-byte instruction.
    pos += 5;
    int prevPos = -1;
    
    
    do {
      int offset;
      
      int p;
      // Matches 0xE8 and 0xE9 by masking the low bit, stopping 4 bytes short of the end so the
      // operand lies inside the buffer.
      for (p = bufferPos, offset = size - 4; p < offset; p++) {
        if ((data[p] & 0xFE) == 232) {
          break;
        }
      }
      bufferPos = p;
      if (p >= offset) {
        break;
      }
      
      // An opcode more than 3 bytes after the previous one clears the mask; a closer one shifts
      // it, and if SetX86JumpIf says skip or the indexed operand byte is 0x00 or 0xFF, this byte
      // is only recorded.
      offset = bufferPos - prevPos;
      if (offset > 3) {
        prevMask = 0;
      } else {
        prevMask = prevMask << offset - 1 & 0x7;
        if (prevMask != 0 && (
        
          SetX86JumpIf[prevMask] == 0 
            || isMsbByte(data[p + 4 - 
            
            maskToBitNumber[prevMask]]))) {
          
          prevPos = bufferPos++;
          prevMask = ((prevMask << 1 & 0x7) | 0x1);
          continue;
        }
      }
      prevPos = bufferPos;
      if (isMsbByte(data[p + 4])) {
        // Assembles the little-endian operand; encoding at position 0 with the opcode at offset 10
        // and operand 0x100 gives dest 5 + 10 + 0x100 = 0x10F.
        int v = data[p + 4] << 24 & 0xFFFFFFFF | data[p + 3] << 16 & 0xFF0000 | data[p + 2] << 8 & 0xFF00 | data[p + 1] & 0xFF;
        int dest;
        for (;;) {
          if (isEncoder) {
            dest = pos + bufferPos + v;
          } else {
            dest = v - (pos + bufferPos);
          }
          
          if (prevMask == 0)
            break; 
          int idx = maskToBitNumber[prevMask] * 8;
          // While a mask is set, a dest whose byte chosen by maskToBitNumber is 0x00 or 0xFF is
          // XORed with 2^(32 - idx) - 1 and converted again.
          if (!isMsbByte(dest >> 24 - idx & 0xFF))
            break; 
          v = (dest ^ (1 << 32 - idx) - 1);
        } 
        // The top byte is written as 0x00 or 0xFF from bit 24 of dest.
        data[p + 4] = (byte)(0 - (dest >> 24 & 0x1) & 0xFF);
        data[p + 3] = (byte)(dest >> 16 & 0xFF);
        data[p + 2] = (byte)(dest >> 8 & 0xFF);
        data[p + 1] = (byte)(dest & 0xFF);
        bufferPos += 5;
      } else {
        // An operand whose top byte is neither 0x00 nor 0xFF stays unconverted; the opcode is only
        // noted in the mask.
        prevMask = (prevMask << 1 & 0x7) | 0x1;
        bufferPos++;
      }
    } while (true);
    int p = bufferPos - prevPos;
    // Returns the bytes handled; the mask is shifted by the distance from the last opcode to that
    // point before it is saved.
    this.state = p > 3 ? 0 : (prevMask << p - 1 & 0x7);
    return bufferPos;
  }
}

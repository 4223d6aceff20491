/*
 * Decodes LZMA symbols through rangeDecoder2 into the window until it has no room left. For each
 * position, an isMatch bit chooses a literal or a match. A match is either a new distance or a
 * reuse of one of the four recent distances in reps, and both paths copy from reps[0]. The state
 * in rangeDecoder selects the probability contexts and changes after each symbol. A final check
 * throws CompressedDataException when the range decoder reports no data.
 */
package SelveVik;

import java.io.IOException;

/**
 * Lzma decoder
 * 
 */
public final class Lzma2ChunkDecoder extends LzmaModel
{
  public final LzmaDecoderWindow input;
  private final LiteralCoder literalCoder;
  private final LenDecoder matchLenDecoder = new LenDecoder();
  private final LenDecoder repLenDecoder = new LenDecoder();
  public final BufferedRangeDecoder rangeDecoder2;

  /**
   * Creates a new LzmaDecoder
   */
  public Lzma2ChunkDecoder(
    final LzmaDecoderWindow input,
    final BufferedRangeDecoder rangeDecoder2,
    final int lc,
    final int lp,
    final int pb) {
    super(pb);
    this.input = input;
    this.rangeDecoder2 = rangeDecoder2;
    this.literalCoder = new LiteralCoder(lc, lp);
    // Resetting here puts every probability model in its initial state before the first decode.
    reset(); 
  }

  class LenDecoder extends LzmaModel.LenDecoder {

    private LenDecoder() {
      super();
    }

    /**
     * A 0 choice bit gives the low tree plus 2; a 1 and then a 0 gives the mid tree plus 10;
     * otherwise the high tree plus 18. Example: a low-tree result of 3 gives length 5.
     */
    int decode(final int posState) throws IOException {
      if (rangeDecoder2.decodeBit(choice, 0) == 0) {
        return rangeDecoder2.decodeBitTree(lowCoder[posState]) + 2;
      }
      if (rangeDecoder2.decodeBit(choice, 1) == 0) {
        return rangeDecoder2.decodeBitTree(midCoder[posState])
            + 2 + 8;
      }
      return rangeDecoder2.decodeBitTree(highCoder)
          + 2 + 8 + 8;
    }
  }

  class LiteralCoder extends LzmaModel.LiteralCoder {

    SingleLiteralDecoder[] coders;

    LiteralCoder(final int lc, final int lp) {
      super(lc, lp);
      // Shift binds looser than +, so this is 1 << (lc + lp); lc 3 and lp 0 give 8 coders.
      coders = new SingleLiteralDecoder[1 << lc + lp];
      for (int i = 0; i < coders.length; ++i) {
        coders[i] = new SingleLiteralDecoder();
      }
    }

    void reset() {
      for (int i = 0; i < coders.length; ++i) {
        coders[i].reset();
      }
    }

    void decode() throws IOException {
      final int i =
        getIndex(input.getByte(0), input.getWritePos());
      coders[i].decodeLiteral();
    }

    class SingleLiteralDecoder extends LzmaModel.LiteralCoder.LiteralProbs {

      private SingleLiteralDecoder() {
        super();
      }

      void decodeLiteral() throws IOException {
        int c = 1;
        // Reads eight bits MSB first. c starts at 1 as a marker and the loop stops once c reaches
        // 0x100. The (byte) cast later drops that marker: bits 01000001 leave c at 0x141 and write
        // 0x41.
        if (rangeDecoder.isLiteralState()) {
          do {
            final int bit = rangeDecoder2.decodeBit(probs, c);
            c = c << 1 | bit;
          } while (c < 0x100);
        } else {
          // Uses the byte at distance reps[0] as context. offset stays 0x100 while decoded bits
          // agree with the match byte's bits. After the first mismatch it becomes 0 and stays 0,
          // so the remaining bits use the plain contexts.
          int matchByte = input.getByte(reps[0]);
          int offset = 0x100;
          int matchBit, bit;
          do {
            matchByte <<= 1;
            matchBit = matchByte & offset;
            bit = rangeDecoder2.decodeBit(probs, offset + matchBit + c);
            c = c << 1 | bit;
            offset &= (0 - bit) ^ ~matchBit;
          } while (c < 0x100);
        }
        input.putByte((byte) c);
        rangeDecoder.decayAfterMatch();
      }
    }
  }

  /**
   * Resets the decoder
   */
  @Override
  public void reset() {
    super.reset();
    literalCoder.reset();
    matchLenDecoder.reset();
    repLenDecoder.reset();
  }

  public void decode() throws IOException {
    input.flushPending();
    while (input.hasRemaining()) {
      // mask is applied to the write position, so posState repeats with the window position.
      final int posState = input.getWritePos() & mask;
      if (rangeDecoder2.decodeBit(isMatch[rangeDecoder.getState()], posState) == 0) {
        literalCoder.decode();
      } else {
        final int len =
          rangeDecoder2.decodeBit(isRep, rangeDecoder.getState()) == 0
                      ? decodeDistance(posState) : decodeRep(posState);
        // decodeDistance and decodeRep both leave the source distance in reps[0] before returning
        // the length.
        input.copyMatch(reps[0], len);
      }
    }
    rangeDecoder2.normalize();
    if (!rangeDecoder2.hasData()) { 
       throw new CompressedDataException();
    } 
  }

  private int decodeDistance(final int posState) throws IOException {
    rangeDecoder.shiftToMatchA();
    // The history shifts down to make room for the new distance, and the old reps[3] is dropped.
    reps[3] = reps[2];
    reps[2] = reps[1];
    reps[1] = reps[0];
    final int len = matchLenDecoder.decode(posState);
    final int posSlot = rangeDecoder2.decodeBitTree(this.posSlot[getLenToPosState(len)]);
    // Slots 0 to 3 are the distance itself. Example: slot 9 has 3 extra bits and base 3 << 3 = 24,
    // giving 24 to 31. From slot 14 on, direct bits fill above the 4 low align bits.
    if (posSlot < 4) {
      reps[0] = posSlot;
    } else {
      final int numDirectBits = (posSlot >> 1) - 1;
      reps[0] = ((2 | posSlot & 1) << numDirectBits);
      if (posSlot < 14) {
        reps[0] |=
          rangeDecoder2.decodeReverseBitTree(posDecoders[posSlot - 4]);
      } else {
        reps[0] |=
          rangeDecoder2.decodeDirectBits(numDirectBits - 4) << 4;
        reps[0] |= rangeDecoder2.decodeReverseBitTree(align);
      }
    }
    return len;
  }

  private int decodeRep(final int posState) throws IOException {
    if (rangeDecoder2.decodeBit(isRepG0, rangeDecoder.getState()) == 0) {
      // A 0 here is a short rep: one byte at reps[0], with no length decoded.
      if (rangeDecoder2.decodeBit(isRep0Long[rangeDecoder.getState()], posState) == 0) {
        rangeDecoder.shiftToRepeat();
        return 1;
      }
    } else {
      final int distance;
      // The chosen older distance moves to reps[0], and the ones in front of it shift down one
      // place. Distances behind it stay where they are.
      if (rangeDecoder2.decodeBit(isRepG1, rangeDecoder.getState()) == 0) {
        distance = reps[1];
      } else {
        if (rangeDecoder2.decodeBit(isRepG2, rangeDecoder.getState()) == 0) {
          distance = reps[2];
        } else {
          distance = reps[3];
          reps[3] = reps[2];
        }
        reps[2] = reps[1];
      }
      reps[1] = reps[0];
      reps[0] = distance;
    }
    rangeDecoder.shiftToMatchB();
    return repLenDecoder.decode(posState);
  }
}

/*
 * Holds the byte window shared by LZ match finders, whose subclasses supply getMatches and skip.
 * feed copies input in and slides the window down once currentPos nears its end. moveAhead
 * advances currentPos and defers a position in pendingSkips when too little lookahead is buffered;
 * the deferred positions are replayed when more input arrives. Callers read bytes and
 * common-prefix lengths relative to currentPos.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

public abstract class LzEncoder {

  /**
   * Lowers each value by subValue without going below zero: [5, 20] minus 10 gives [0, 10].
   */
  static void subtractClamped(int[] items, int subValue) {
    for (int i = 0; i < items.length; i++) {
      if (items[i] <= subValue)
        items[i] = 0;
      else
        items[i] -= subValue;
    }
  }

  /**
   * With historySize 1048576, both reserves 0 and matchMaxLen 273, this is 1048576 + 273 +
   * min(524288 + 262144, 536870912) = 1835281. The extra room means a slide happens only after
   * that much further input.
   */
  private static int bufferSize(int historySize, int reserveSizeBefore,
                                int reserveSizeAfter, int matchMaxLen) {
    final int windowSize = historySize + reserveSizeBefore;
    return windowSize + reserveSizeAfter + matchMaxLen
        + Math.min(historySize / 2 + 256 * 1024, 512 * 1024 * 1024);
  }

  public static LzEncoder createFinder(int historySize,
                                          int reserveSizeBefore, int reserveSizeAfter,
                                          int niceLen, int matchMaxLen, int matchFinder, int depthLimit) {
    // Code 4 selects Hc4MatchFinder and code 20 selects Bt4MatchFinder; any other code throws
    // IllegalArgumentException.
    switch (matchFinder) {
      case 4:
        return new Hc4MatchFinder(historySize, reserveSizeBefore,
            reserveSizeAfter, niceLen, matchMaxLen, depthLimit);

      case 20:
        return new Bt4MatchFinder(historySize, reserveSizeBefore,
            reserveSizeAfter, niceLen, matchMaxLen, depthLimit);
    }

    throw new IllegalArgumentException();
  }

  /**
   * Byte array containing the most recent input bytes.
   */
  final byte[] window;

  /**
   * Number of bytes to keep available before the current byte
   * when moving the LZ window.
   */
  private final int windowSize;

  /**
   * Number of bytes in total to keep available
   * after the current byte.
   */
  private final int reserved;

  /**
   * Upper limit for match lengths.
   */
  final int bufferStart;

  final int cycleSize;

  /**
   * Position where the most recent input byte is now, after moveAhead().
   */
  int currentPos = -1;

  /**
   * Highest position up to which input may be processed.
   */
  private int matchLimit = -1;

  /**
   * False by default and changed to true once markFinished is called.
   */
  private boolean finished = false;

  /**
   * Number of bytes things have actually been read into the arrays.
   */
  private int writePos = 0;

  /**
   * Number of positions that still have to be skipped once more input is available.
   */
  private int pendingSkips = 0;

  /**
   * Must be called before any input, as the asserts check. Only the last historySize bytes are
   * kept: 100 bytes with historySize 64 copies bytes 36 to 99. skip then lets the subclass index
   * them as history.
   */
  public void loadDictionary(int historySize, byte[] data) {
    assert !hasCurrent();
    assert writePos == 0;

    if (data != null) {
      final int off = Math.max(0, data.length - historySize);
      final int len = data.length - off;
      System.arraycopy(data, off, window, 0, len);
      writePos += len;
      skip(len);
    }
  }

  private void slideWindow() {
    // The shift is rounded down to a multiple of 16 and keeps at least windowSize bytes up to
    // currentPos. For example, currentPos 1000 and windowSize 300 give 701 & ~15 = 688, so
    // currentPos becomes 312. All three position counters move by the same amount.
    final int shiftOffset = (currentPos + 1 - windowSize) & ~15;
    final int length = writePos - shiftOffset;

    System.arraycopy(window, shiftOffset, window, 0, length);

    currentPos -= shiftOffset;
    matchLimit -= shiftOffset;
    writePos -= shiftOffset;
  }

  public int feed(byte[] in, int offset, int amount) {
    assert !finished;

    if (currentPos >= (window.length - reserved)) slideWindow();
    // Accepts only what fits and returns that count; the caller must pass the rest again.
    if (amount > window.length - writePos) amount = window.length - writePos;

    System.arraycopy(in, offset, window, writePos, amount);
    writePos += amount;

    // matchLimit stays back by reserved bytes so that every processed position has its full
    // lookahead.
    if (writePos >= reserved)
      matchLimit = writePos - reserved;

    if (pendingSkips > 0 && currentPos < matchLimit) {
      int pendingSkipsCache = pendingSkips;

      // Each deferred position already advanced currentPos in moveAhead, so it is wound back
      // before skip replays them.
      currentPos -= pendingSkipsCache;
      pendingSkips = 0;

      skip(pendingSkipsCache);

      assert pendingSkips < pendingSkipsCache;
    }

    return amount;
  }

  public boolean hasCurrent() {
    return currentPos != -1;
  }

  /**
   * Lets processing run up to the last written byte without marking the input finished.
   */
  public void markMatchLimit() {
    matchLimit = writePos - 1;
  }

  public void markFinished() {
    matchLimit = writePos - 1;
    // finished lets moveAhead return fewer than avail bytes, down to minAvail.
    finished = true;
  }

  public boolean isWithinLimit(int requireLen) {
    return currentPos - requireLen < matchLimit;
  }

  public void writeRange(OutputStream out, int backOff, int length)
      throws IOException {
    // backOff 1 starts at the current byte; larger values start further back.
    int pos = currentPos + 1 - backOff;
    out.write(window, pos, length);
  }

  public int availableBytes() {
    assert hasCurrent();
    return writePos - currentPos;
  }

  public int getCurrentPos() {
    return currentPos;
  }

  public int byteAt(int backwardsOffset) {
    // The mask returns the byte unsigned, 0..255.
    return window[currentPos - backwardsOffset] & 0xFF;
  }

  public int byteAtOffset(int forwardsOffset,
                          int backwardsOffset) {
    return window[currentPos + forwardsOffset
        - backwardsOffset] & 0xFF;
  }

  /**
   * Compares from currentPos with the data backwardsOffset + 1 bytes earlier, so offset 0 means
   * the byte just before. Counting stops at lenLimit.
   */
  public int commonPrefixLength(int backwardsOffset, int lenLimit) {
    int pos1 = currentPos - 1 - backwardsOffset;
    int bor = 0;

    while (bor < lenLimit && window[currentPos + bor] == window[pos1 + bor]) {
      ++bor;
    }

    return bor;
  }

  public int commonPrefixAt(int forwardsOffset, int backwardsOffset,
                            int lenLimit) {
    int pos2 = currentPos + forwardsOffset;
    int pos1 = pos2 - backwardsOffset - 1;
    int bor = 0;

    while (bor < lenLimit && window[pos2 + bor] == window[pos1 + bor]) {
      ++bor;
    }

    return bor;
  }

  public boolean matchesAll(IntArrayPair matches) {
    // The cap is the smaller of the bytes available and matchMaxLen. Each recorded length (keys)
    // must equal the common prefix recomputed at its distance (values).
    final int lenLimit = Math.min(availableBytes(), bufferStart); 
    for (int i = 0; i < matches.size; i++) {
      int matchlDistance = matches.values[i];
      int matchLen = matches.keys[i];

      int commonPrefixLen = commonPrefixLength(matchlDistance, lenLimit);
      if (commonPrefixLen != matchLen)
        return false;
    }

    return true;
  }

  /**
   * Returns the bytes available from the new position, or 0 when the position is deferred. With
   * avail 4, minAvail 2 and 3 bytes left, it defers until finished, then returns 3; with 1 byte
   * left it always defers.
   */
  int moveAhead(int avail, int minAvail) {
    assert avail >= minAvail;

    ++currentPos;
    int remaining = writePos - currentPos;
    if (remaining < avail
        && (remaining < minAvail || !finished)) {
      ++pendingSkips;
      remaining = 0;
    }

    return remaining;
  }

  LzEncoder(int historySize, int reserve, int reserveSizeAfter,
                int cycleSize, int matchMaxLen) {
    window = new byte[bufferSize(historySize, reserve, reserveSizeAfter,
        matchMaxLen)];

    this.windowSize = historySize + reserve;
    // The reserve after the current byte also covers one full match of matchMaxLen.
    this.reserved = reserveSizeAfter + matchMaxLen;
    this.bufferStart = matchMaxLen;
    this.cycleSize = cycleSize;
  }

  public abstract IntArrayPair getMatches();

  public abstract void skip(int num);
}

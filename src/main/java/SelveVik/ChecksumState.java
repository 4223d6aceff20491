package SelveVik;

/**
 * Holds three rolling key values that are advanced with CRC-32 steps.
 */
class ChecksumState
{
  private int state1 = 0;
  private int state2 = 0;
  private int state3 = 0;

  public ChecksumState()
  {
  }

  /**
   * Create checksum state initialized with the provided data.
   *
   * @param b buffer to initialize the checksum with.
   */
  public ChecksumState(byte[] b)
  {
    reset(b);
  }

  /**
   * Reset state to default, and initialize with data.
   *
   * @param b buffer of data.
   */
  public void reset(byte[] b)
  {
    // Reset always restarts from these three constants before the data is fed in, so the same
    // input always gives the same state.
    state1 = 0x12345678;
    state2 = 0x23456789;
    state3 = 0x34567890;
    feed(b);
  }

  /**
   * This reads state3 only and does not advance it. Calling it twice without update returns the
   * same byte.
   */
  public byte nextByte()
  {
    int a = state3;
    a &= 0xFFFF;
    a |= 2;
    a = (a * (a ^ 1)) >> 8;
    return (byte)a;
  }

  /**
   * Process the provided byte.
   *
   * @param b byte to process.
   */
  public void update(byte b)
  {
    // The order matters: state2 depends on the new state1, and state3 on the new state2.
    state1 = Crc32Calc.update(state1, b);
    state2 += (state1 & 0xFF);
    state2 = 134775813 * state2 + 1;
    state3 = Crc32Calc.update(state3, (byte)(state2 >> 24));
  }

  /**
   * Update processors based on the provided data.
   *
   * @param b buffer to process.
   */
  public void feed(byte[] b)
  {
    // A null buffer throws here. An empty buffer leaves the state unchanged.
    for (int x = 0; x < b.length; x++)
    {
      update(b[x]);
    }
  }
}

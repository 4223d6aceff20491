package SelveVik;

/**
 * Used to perform generation based on random session.
 */
public class SessionWrapper
  implements TaggedMarker
{
  public SessionWrapper(Marker listener)
  {
    this(listener, null);
  }

  public SessionWrapper()
  {
    this(null);
  }

  /**
   * Builds a disabled generator with a 16-byte output; the setters run with inSetup set. A
   * ProviderException is swallowed, and inSetup is always cleared afterward.
   */
  public SessionWrapper(Marker listener, Object parent)
  {
    handler = listener;

    try
    {
      // With no parent the wrapper serves as its own parent.
      session = new RandomBytesGenerator(this, (parent == null) ? this : parent);
      session.inSetup = true;
      session.setEnabled(false);
      session.setAlgorithm(0);
      session.setMinValue(0);
      session.setMaxValue(100);
      session.setRandBytesLength(16);
      session.setSeed(new byte[0]);
    }
    catch (ProviderException ex)
    {
      // Ignored
    }

    session.inSetup = false;
  }

  /**
   * Sets the mode of generation.
   *
   * @param algo int
   */
  public void setMode(int algo)
  {
    try
    {
      session.setAlgorithm(algo);
    }
    catch (ProviderException ex)
    {
      // Checked provider errors are rethrown as ErrorCodeException; the same applies in the other
      // setters.
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Generates a random array of bytes.
   *
   * @return byte[]
   */
  public byte[] getBytes()
  {
    return session.getRandomBytes();
  }

  /**
   * Sets a size of generation.
   *
   * @param n int
   */
  public void setLimit(int n)
  {
    try
    {
      session.setRandBytesLength(n);
    }
    catch (ProviderException ex)
    {
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Returns a random string based on characters.
   *
   * @param chars String
   * @return String
   */
  public String getString(String chars)
  {
    try
    {
      return session.randomString(chars);
    }
    catch (ProviderException ex)
    {
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Runs the generator.
   */
  public void finish()
  {
    try
    {
      session.generate();
    }
    catch (ProviderException ex)
    {
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Reads a configuration setting of the generator by name.
   */
  public String config(String setting)
  {
    try
    {
      return session.getConfigValueByName(setting);
    }
    catch (ProviderException ex)
    {
      throw new ErrorCodeException(ex);
    }
  }

  private RandomBytesGenerator session = null;
  private Marker handler = null;

}

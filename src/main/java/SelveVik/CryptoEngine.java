/*
 * Wraps an Engine with fixed default settings and forwards its log and progress events to an
 * optional listener. process() reads a configuration value by name and rethrows engine errors as
 * ErrorCodeException.
 */
package SelveVik;

public class CryptoEngine implements EngineProgressListener
{
  private Engine engine;
  private CryptoEngineListener callback;

  public CryptoEngine()
  {
    this(null);
  }

  public CryptoEngine(CryptoEngineListener listener)
  {
    this(listener, null);
  }

  public CryptoEngine(CryptoEngineListener listener, Object sync)
  {
    engine = null;
    callback = null;
    callback = listener;

    try
    {
      // Without a sync object, the wrapper itself is passed to the engine in its place.
      engine = new Engine(this, sync == null ? this : sync);
      // The initializing flag stays true while the defaults are applied and is cleared afterwards,
      // even when a default fails.
      engine.initializing = true;
      engine.onStatus(false);
      engine.setOperationType(1);
      engine.setKeyOffset(0);
      engine.setHashAlgorithm(2);
      engine.setEncodeCompressed(false);
      engine.setSignature(new byte[0]);
      engine.setInputData(new byte[0]);
      engine.setSaltLength(2);
      engine.setInputFile("");
      engine.setInputBytes(new byte[0]);
      engine.setHmacKey(new byte[0]);
      engine.setKdfName("KDF2");
      engine.setKdfDigest(2);
      engine.setOutputFile("");
      engine.setOverwrite(false);
      engine.setBase64Output(false);
    }
    catch (ProviderException ex)
    {
      // Errors while applying the defaults are ignored.
    }

    engine.initializing = false;
  }

  public String process(String configString)
  {
    String result = "";
    try
    {
      result = engine.getConfigValueByName(configString);
    }
    catch (ProviderException ex)
    {
      throw new ErrorCodeException(ex);
    }

    return result;
  }

  @Override
  public void onLog(int code, String message)
  {
    // Events are dropped when no listener was given.
    if (callback != null)
      callback.onEvent(code, message);
  }

  @Override
  public void onProgress(long value, int code)
  {
    if (callback != null)
      callback.onProgress(value, code);
  }
}

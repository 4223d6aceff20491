package SelveVik;

/**
 * The crypto components' name for the shared component base (process-wide security switches,
 * lock, charset and error state).
 */
public class CryptoConfigBase extends AbstractStore
{
  protected CryptoConfigBase(Object syncObject) {
    super(syncObject);
  }
}

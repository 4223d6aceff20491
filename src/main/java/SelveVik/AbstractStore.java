/*
 * Base class holding process-wide security and crypto switches as static fields, per-instance
 * charset settings and flags, a synchronization object that guards error state, and per-thread
 * interrupt detection. Errors stored with setException are thrown to the caller by a later
 * checkException, which throws at most one error per call. Configuration goes through
 * getConfigValue, where a bare property reads a setting and any other form writes it; unknown
 * names raise error 202. Small string helpers and a thread factory hook complete it.
 */
package SelveVik;

import java.io.File;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadFactory;

public class AbstractStore
{
  /**
   * Set once in the static block from the java.vm.name system property.
   */
  private static boolean dalvik = false;
  
  public static final byte []EMPTY_BYTES = new byte[0];
  
  public static final char []EMPTY_CHARS = new char[0];
  
  public static final Date EPOCH_DATE = new Date(0);
  
  /**
   * Filled with CR (13) and LF (10) values by the static block below.
   */
  public static final byte []CR_BYTE = new byte[1];
  
  public static final byte []LF_BYTE = new byte[1];
  
  public static final byte []CRLF_BYTES = new byte[2];
  
  public static final byte []DOUBLE_CRLF_BYTES = new byte[4];
  
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
  
  public static final byte []LINE_SEPARATOR_BYTES = StringUtil.encodeString(LINE_SEPARATOR);
  
  public static final String FILE_SEPARATOR = File.separator;
  
  /**
   * Static, so a change affects every instance in the process; forced to false on Dalvik by the
   * static block.
   */
  public static boolean usePlatformSecurityApi = true;
  
  /**
   * 0 means neither crypto API switch is on, 1 the platform one and 2 the internal one; both
   * settings share this field, so turning either off sets 0 and also clears the other.
   */
  public static int platformCryptoMode = 0;
  
  public static ThreadFactory threadFactory = null;
  
  public static boolean fipsCompliantApi = false;
  
  public static boolean allow3DESInFips = false;
  
  public static boolean allowPkcs1InFips = true;
  
  public static boolean allowSha1InFips = true;
  
  
  static {
    CR_BYTE[0] = 13; 
    LF_BYTE[0] = 10;
    CRLF_BYTES[0] = 13; 
    CRLF_BYTES[1] = 10;
    DOUBLE_CRLF_BYTES[0] = 13; 
    DOUBLE_CRLF_BYTES[1] = 10;
    DOUBLE_CRLF_BYTES[2] = 13; 
    DOUBLE_CRLF_BYTES[3] = 10;
    
    // The platform security API is not available on the Dalvik VM
    String runTime = System.getProperty("java.vm.name");
    if (runTime != null && runTime.equalsIgnoreCase("Dalvik"))
    {
      dalvik = true;
      usePlatformSecurityApi = false;
    }
  }
  
  protected static boolean allowWeakAlgorithms = true;
  protected static boolean allowWeakKeyLengths = true;
  
  public static boolean isDalvik() {
    return dalvik;
  }
  
  public static void setUsePlatformSecurityApi(boolean value) {
    // Only enabling is refused on Dalvik, with error 702; disabling is always accepted.
    if (value && isDalvik())
      throw new ProviderException(702, "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.");
    usePlatformSecurityApi = value;
  }
  
  public void setInternalApiFlag(boolean enabled) {
    // Bit 0 of flags; -2 has every bit set except bit 0, so the AND clears only that bit.
    if (enabled)
      flags |= 1;
    else
      flags &= -2;
  }
  
  public void setFlags(int value) {
    flags = value;
  }
  
  public boolean needsSecurityCheck() {
    // True when any flag bit is set, or when the platform API is off outside Dalvik; for example
    // flags 0 with the platform API off gives true on other VMs but false on Dalvik.
    return flags != 0 || !(usePlatformSecurityApi || isDalvik());
  }
  
  protected static int rngAlgorithm = 1;
  
  protected String logPrefix  = "";
  protected String auxString = "";
  
  protected MimeCharsetCodec encodingConfig = new MimeCharsetCodec(false);
  
  protected AbstractStore(Object syncObject) {
    // Rejects a null lock before anything else, because setException and checkException
    // synchronize on it.
    setSyncObject(syncObject);
    // Charset mode starts from the default locale: 1 for Japan or Japanese, 0 otherwise.
    setCharsetMode(detectLocaleMode());
  }
  
  public MimeCharsetCodec getEncodingConfig() {
    return encodingConfig;
  }
  
  public String getLogPrefix() {
    return logPrefix;
  }
  
  
  
  protected boolean closed = false;
  
  public void toggleClosed() {
    // The hook sees the inverse of the current state, and closed ends up true even when the hook
    // throws.
    try {
      onCloseChanged(!closed);
    } finally {
      closed = true;
    }
  }
  
  public void onCloseChanged(boolean isClosed) {}
  
  protected ProviderException exception = null;
  protected ProviderException pendingException = null;
  
  protected Object syncObject = null;
  protected int flags = 0;
  
  public Object getSyncObject() {
    return syncObject;
  }
  
  public void setSyncObject(Object obj) {
    if (obj == null) {
      throw new ProviderException(202, "Synchronization object cannot be null.");
    }
    syncObject = obj;
  }
  
  protected int detectLocaleMode() {
    Locale locale = Locale.getDefault();
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      return 1;
    }
    return 0;
  }
  
  public void onStatus(boolean isActive) throws ProviderException {}
  
  public boolean isSupported()
  {
    return false;
  }
  
  public void setCharsetMode(int mode) {
    encodingConfig.setMode(mode);
  }
  
  public int getCharsetMode()
  {
    return encodingConfig.getMode();
  }
  
  public void setCharset(String charset) {
    encodingConfig.setCharsetSpec(charset);
  }
  
  public String getCharset()
  {
    return encodingConfig.getCharsetSpec();
  }
  
  public void setException(Exception ex) {
    // Keeps only the first error until it is cleared: a second non-null error is ignored while one
    // is stored, and null clears it. Errors of other types are wrapped in a ProviderException.
    synchronized (syncObject)
    {
      if (ex == null) {
        exception = null;
      }
      else if (exception == null)
      {
        exception = ((ex instanceof ProviderException) ? (ProviderException)ex : new ProviderException(ex));
      }
    }
  }
  
  protected ProviderException getException()
  {
    return exception;
  }
  
  protected void checkException() throws ProviderException {
    synchronized (syncObject)
    {
      // An interrupt is reported only while detection is on for this thread; the flag is reset
      // before the throw, so each interrupt is reported once.
      if (detectThreadInterrupt.get().booleanValue() && threadInterruptedFlag.get().booleanValue())
      {
        threadInterruptedFlag.set(Boolean.FALSE);
        throw new ProviderException(301, "Thread interrupted.");
      }
      // The finally blocks clear each stored error as it is thrown, so every error reaches one
      // caller only, and a pending error waits behind a stored one until the next call.
      if (exception != null)
        try {
          throw exception;
        } finally {
          exception = null;
        }
      if (pendingException != null) {
        try {
          throw pendingException;
        } finally {
          pendingException = null;
        }
      }
    }
  }
  
  /**
   * Subclasses override either form; a PropertyAccessor goes through its own form first and then on
   * to the ConfigSetting one.
   */
  protected String getConfigValue(PropertyAccessor prop) throws ProviderException {
    return getConfigValue((ConfigSetting) prop);
  }

  protected String getConfigValue(ConfigSetting prop) throws ProviderException {
    if (prop.matchesName("UsePlatformSecurityAPI"))
    {
      // Every branch below reads when the property is bare and writes otherwise, returning an
      // empty string after a write.
      if (prop.isBare()) {
        return "" + usePlatformSecurityApi;
      }
      setUsePlatformSecurityApi(prop.getBoolean());
    }
    else if ((prop.matchesName("UseInternalSecurityAPI")) || (prop.matchesName("UseManagedSecurityAPI")))
    {
      if (prop.isBare()) {
        return "" + !usePlatformSecurityApi;
      }
      setUsePlatformSecurityApi(!prop.getBoolean());
    }
    else if (prop.matchesName("UsePlatformCryptoAPI"))
    {
      if (prop.isBare()) {
        // Reads as the literal True or False, unlike the other flags, which use Java's lowercase
        // boolean text.
        return 1 == platformCryptoMode ? "True" : "False";
      }
      
      platformCryptoMode = prop.getBoolean() ? 1 : 0;
    }
    else if (prop.matchesName("UseInternalCryptoAPI"))
    {
      if (prop.isBare()) {
        return 2 == platformCryptoMode ? "True" : "False";
      }
      
      platformCryptoMode = prop.getBoolean() ? 2 : 0;
    }
    else if (prop.matchesName("Allow3DESInFIPS"))
    {
      if (prop.isBare()) {
        return "" + allow3DESInFips;
      }
      allow3DESInFips = prop.getBoolean();
    }
    else if (prop.matchesName("AllowPKCS1InFIPS"))
    {
      if (prop.isBare()) {
        return "" + allowPkcs1InFips;
      }
      allowPkcs1InFips = prop.getBoolean();
    }
    else if (prop.matchesName("AllowSHA1InFIPS"))
    {
      if (prop.isBare()) {
        return "" + allowSha1InFips;
      }
      allowSha1InFips = prop.getBoolean();
    }
    else if (prop.matchesName("UseFIPSCompliantAPI"))
    {
      if (prop.isBare()) {
        return "" + fipsCompliantApi;
      }
      if (prop.getBoolean())
      {
        // Enabling FIPS mode requires the BCFIPS provider to be registered and BouncyCastle,
        // queried through reflection, to report approved-only mode. The not-configured error
        // thrown inside the try is itself caught below and rethrown as error 702 with its text
        // appended, as is any reflection failure.
        Provider fips = Security.getProvider("BCFIPS");
        if (fips == null) {
          throw new ProviderException("The required FIPS security provider 'BCFIPS' could not be found.");
        }
        
        try
        {
          Class cryptoSvcReg = Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar");
          Method isInFipsOnlyMode = cryptoSvcReg.getDeclaredMethod("isInApprovedOnlyMode", new Class[0]);
          boolean configured = ((Boolean)isInFipsOnlyMode.invoke(cryptoSvcReg, new Object[0])).booleanValue();
          if (!configured) {
            throw new ProviderException("The FIPS security provider 'BCFIPS' is not configured to operate in FIPS only mode. The Java system property 'org.bouncycastle.fips.approved_only' must be set to 'true' to enforce FIPS approved only mode.");
          }
        }
        catch (Exception ex)
        {
          throw new ProviderException(702, "Verification of FIPS only mode for the 'BCFIPS' security provider failed: " + ex.getMessage());
        }
        
        // 0x40000000 marks FIPS mode in flags; -1073741825 below is its complement, so that branch
        // clears only this bit.
        flags |= 0x40000000;
      }
      else
      {
        flags &= -1073741825;
      }
      fipsCompliantApi = prop.getBoolean();
      CryptoProviderManager.setFipsMode(fipsCompliantApi);
    }
    else if (prop.matchesName("CryptoProvider"))
    {
      if (prop.isBare()) {
        return CryptoProviderManager.getProvider().getName();
      }
      CryptoProviderManager.setProvider((Object) prop.getValue());
    }
    else if ((prop.matchesName("charset")) || (prop.matchesName("encoding")))
    {
      if (prop.isBare()) {
        return getCharset();
      }
      setCharset(prop.getValueString());
    }
    else if (prop.matchesName("charsetmode"))
    {
      if (prop.isBare()) {
        return "" + getCharsetMode();
      }
      setCharsetMode(prop.getInt());
    }
    else if (prop.matchesName("AllowWeakAlgorithms"))
    {
      if (prop.isBare()) {
        return "" + allowWeakAlgorithms;
      }
      allowWeakAlgorithms = prop.getBoolean();
    }
    else if (prop.matchesName("AllowWeakKeyLengths"))
    {
      if (prop.isBare()) {
        return "" + allowWeakKeyLengths;
      }
      allowWeakKeyLengths = prop.getBoolean();
    }
    else if (prop.matchesName("RNGAlgorithm"))
    {
      if (prop.isBare()) {
        return "" + rngAlgorithm;
      }
      rngAlgorithm = prop.getInt();
    }
    else if (prop.matchesName("DetectThreadInterrupt"))
    {
      if (prop.isBare()) {
        return "" + detectThreadInterrupt.get();
      }
      // Changing detection also clears the interrupted flag, but only for the calling thread.
      detectThreadInterrupt.set(Boolean.valueOf(prop.getBoolean()));
      threadInterruptedFlag.set(Boolean.FALSE);
    }
    else if ((prop.matchesName("JAVAThreadInterrupted")) && (prop.isBare()))
    {
      return "" + threadInterruptedFlag.get();
    }
    else
    {
      throw new ProviderException(202, "Unknown config property name \"" + prop.getName() + "\".");
    }
    return "";
  }
  
  
  public String getConfigValueByName(String propertyName)
    throws ProviderException
  {
    return getConfigValue(new PropertyAccessor(propertyName));
  }

  public String getValueByName(String propertyName) throws ProviderException {
    return getConfigValueByName(propertyName);
  }
  
  public void reportError(ProviderException ex)
  {
    if (ex != null) {
      logMessage(ex.getErrorCode(), ex.getMessage());
    } else {
      logMessage(0, "OK");
    }
  }
  
  public void logMessage(int errorCode, String message) {}
  
  public int lengthOf(String str)
  {
    return str.length();
  }
  
  public int compareStrings(String str1, String str2)
  {
    return str1.compareTo(str2);
  }
  
  public int compareStringsIgnoreCase(String str1, String str2)
  {
    // Both strings are lowercased with the default locale before the compare.
    return compareStrings(str1.toLowerCase(), str2.toLowerCase());
  }
  
  public int comparePrefix(String first, String second, int index)
  {
    // Each string is cut to at most index characters first; for example, abcdef and abcxyz with
    // index 3 both become abc and compare as 0.
    int firstIndex = Math.min(first.length(), index);
    int secIndex = Math.min(second.length(), index);
    return compareStrings(StringUtil.substring(first, 0, firstIndex), StringUtil.substring(second, 0, secIndex));
  }
  
  // Parses the optionally signed run of digits at the start of the string; 0 if none
  public int parseLeadingInt(String val)
  {
    int result = 0;
    
    if ((val == null) || (val.length() == 0)) {
      return 0;
    }
    
    int index = 0;
    int begin = index;
    
    // A leading sign is skipped so the digit scan starts after it; a minus is brought back below
    // by stepping begin back one place.
    if ('-' == val.charAt(index)) {
      index++;
    } else if ('+' == val.charAt(index)) {
      index++;
    }
    
    begin = index;
    
    while ((index < val.length()) && (val.charAt(index) >= '0') && (val.charAt(index) <= '9')) {
      index++;
    }
    // For -12ab the scan stops at index 3 and begin steps back to 0, giving -12. An empty digit
    // run, as in abc or a lone minus, or a value beyond int range makes parseInt throw, and the
    // result is 0.
    try
    {
      if ('-' == val.charAt(0)) {
        begin--;
      }
      result = Integer.parseInt(StringUtil.substring(val, begin, index));
    }
    catch (Exception ex) {
      result = 0;
    }
    return result;
  }
  
  /**
   * Static and per-thread: each thread starts at false, and the setting is shared by every store
   * used on that thread.
   */
  public static ThreadLocal<Boolean> detectThreadInterrupt = new ThreadLocal()
  {
    protected Boolean defaultFlag() {
      return Boolean.FALSE; } 
    protected Object initialValue() { return defaultFlag();
    }
  };
  public static ThreadLocal<Boolean> threadInterruptedFlag = new ThreadLocal()
  {
    protected Boolean defaultFlag() {
      return Boolean.FALSE; } 
    protected Object initialValue() { return defaultFlag();
    }
  };
  
  public boolean initializing = false;
  
  /**
   * Falls back to a plain Thread when no factory is set or the factory returns null.
   */
  public static Thread newThread(Runnable r)
  {
    Thread result = null;
    if (threadFactory != null) {
      result = threadFactory.newThread(r);
    }
    if (result == null) {
      result = new Thread(r);
    }
    return result;
  }
}

/*
 * Reads string values from the Windows registry by invoking private methods of the platform
 * Preferences class through reflection. The static block resolves these methods once, first with
 * int key handles and, if any lookup throws, with long handles. readRegistryString chooses the
 * Preferences root by hive, and readString dispatches on the handle width. When the native query
 * yields null, the value is fetched instead by running the reg command, whose output StreamDrainer
 * collects on its own thread.
 */
package SelveVik;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Utility class.
 */
public class RegistryReader
{
  private static Preferences userPrefs = Preferences.userRoot();
  private static Preferences systemPrefs = Preferences.systemRoot();
  /**
   * Methods are looked up on the runtime class of the user root, yet the same Method objects are
   * also invoked on the system root.
   */
  private static Class<? extends Preferences> prefsClass = userPrefs.getClass();
  private static Method openKeyInt = null;
  private static Method openKeyLong = null;
  private static Method closeKeyInt = null;
  private static Method closeKeyLong = null;
  private static Method queryValueInt = null;
  private static Method queryValueLong = null;
  private static Method enumValueInt = null;
  private static Method enumValueLong = null;
  private static Method queryInfoInt = null;
  private static Method queryInfoLong = null;
  private static Method enumKeyInt = null;
  private static Method enumKeyLong = null;
  private static Method createKeyInt = null;
  private static Method createKeyLong = null;
  private static Method setValueInt = null;
  private static Method setValueLong = null;
  private static Method deleteKeyInt = null;
  private static Method deleteKeyLong = null;
  private static Method deleteValueInt = null;
  private static Method deleteValueLong = null;

  /**
   * Stays false when the int set resolves and also when neither set does; a read that then reaches
   * a missing method fails with a ProtocolException.
   */
  private static boolean useLongHandles = false;

  static
  {
    try
    {
      // The first lookup that throws jumps to the long-handle attempt; int fields already set stay
      // set but go unused once useLongHandles is true.
      openKeyInt = prefsClass.getDeclaredMethod("WindowsRegOpenKey", new Class[]{Integer.TYPE, byte[].class, Integer.TYPE});
      if (openKeyInt != null)
      {
        openKeyInt.setAccessible(true);
      }
      closeKeyInt = prefsClass.getDeclaredMethod("WindowsRegCloseKey", new Class[]{Integer.TYPE});
      if (closeKeyInt != null)
      {
        closeKeyInt.setAccessible(true);
      }
      queryValueInt = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[]{Integer.TYPE, byte[].class});
      if (queryValueInt != null)
      {
        queryValueInt.setAccessible(true);
      }
      enumValueInt = prefsClass.getDeclaredMethod("WindowsRegEnumValue", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
      if (enumValueInt != null)
      {
        enumValueInt.setAccessible(true);
      }
      queryInfoInt = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[]{Integer.TYPE});
      if (queryInfoInt != null)
      {
        queryInfoInt.setAccessible(true);
      }
      enumKeyInt = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
      if (enumKeyInt != null)
      {
        enumKeyInt.setAccessible(true);
      }
      createKeyInt = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx", new Class[]{Integer.TYPE, byte[].class});
      if (createKeyInt != null)
      {
        createKeyInt.setAccessible(true);
      }
      setValueInt = prefsClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[]{Integer.TYPE, byte[].class, byte[].class});
      if (setValueInt != null)
      {
        setValueInt.setAccessible(true);
      }
      deleteValueInt = prefsClass.getDeclaredMethod("WindowsRegDeleteValue", new Class[]{Integer.TYPE, byte[].class});
      if (deleteValueInt != null)
      {
        deleteValueInt.setAccessible(true);
      }
      deleteKeyInt = prefsClass.getDeclaredMethod("WindowsRegDeleteKey", new Class[]{Integer.TYPE, byte[].class});
      if (deleteKeyInt != null)
      {
        deleteKeyInt.setAccessible(true);
      }
    }
    catch (Exception e)
    {
      // fall back to long key handles
      try
      {
        openKeyLong = prefsClass.getDeclaredMethod("WindowsRegOpenKey", new Class[]{Long.TYPE, byte[].class, Integer.TYPE});
        if (openKeyLong != null)
        {
          openKeyLong.setAccessible(true);
        }
        closeKeyLong = prefsClass.getDeclaredMethod("WindowsRegCloseKey", new Class[]{Long.TYPE});
        if (closeKeyLong != null)
        {
          closeKeyLong.setAccessible(true);
        }
        queryValueLong = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[]{Long.TYPE, byte[].class});
        if (queryValueLong != null)
        {
          queryValueLong.setAccessible(true);
        }
        enumValueLong = prefsClass.getDeclaredMethod("WindowsRegEnumValue", new Class[]{Long.TYPE, Integer.TYPE, Integer.TYPE});
        if (enumValueLong != null)
        {
          enumValueLong.setAccessible(true);
        }
        queryInfoLong = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[]{Long.TYPE});
        if (queryInfoLong != null)
        {
          queryInfoLong.setAccessible(true);
        }
        enumKeyLong = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[]{Long.TYPE, Integer.TYPE, Integer.TYPE});
        if (enumKeyLong != null)
        {
          enumKeyLong.setAccessible(true);
        }
        createKeyLong = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx", new Class[]{Long.TYPE, byte[].class});
        if (createKeyLong != null)
        {
          createKeyLong.setAccessible(true);
        }
        setValueLong = prefsClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[]{Long.TYPE, byte[].class, byte[].class});
        if (setValueLong != null)
        {
          setValueLong.setAccessible(true);
        }
        deleteValueLong = prefsClass.getDeclaredMethod("WindowsRegDeleteValue", new Class[]{Long.TYPE, byte[].class});
        if (deleteValueLong != null)
        {
          deleteValueLong.setAccessible(true);
        }
        deleteKeyLong = prefsClass.getDeclaredMethod("WindowsRegDeleteKey", new Class[]{Long.TYPE, byte[].class});
        if (deleteKeyLong != null)
        {
          deleteKeyLong.setAccessible(true);
        }
        // Set only after all ten long-handle lookups succeed; a throw partway through leaves it
        // false.
        useLongHandles = true;
      }
      catch (Exception e1)
      {
        // registry access stays unavailable
      }
    }
  }

  /**
   * Reads the specified value from the registry.
   *
   * @param hive the hkey
   * @param registryPath - path of the parent key
   * @param valName - name of the registry value
   * @return the string from the registry, or null if the key cannot be opened.
   * @throws ProtocolException
   */
  public static String readRegistryString(int hive, String registryPath, String valName) throws ProtocolException
  {
    // -2147483646 is HKEY_LOCAL_MACHINE and -2147483647 is HKEY_CURRENT_USER, per queryRegExe's
    // parameter note; the hive value is also passed on as the native key handle.
    if (hive == -2147483646)
    {
      return readString(systemPrefs, hive, registryPath, valName);
    }
    else if (hive == -2147483647)
    {
      return readString(userPrefs, hive, registryPath, valName);
    }
    else
    {
      throw new ProtocolException(0, "Registry is not supported. (hkey=" + hive + ")");
    }
  }

  private static String readString(Preferences prefs, int hKey, String key, String value) throws ProtocolException
  {
    if (!useLongHandles)
    {
      return readStringInt(prefs, hKey, key, value);
    }
    else
    {
      return readStringLong(prefs, hKey, key, value);
    }
  }

  private static String readStringInt(Preferences prefs, int hKey, String key, String value) throws ProtocolException
  {
    try
    {
      // Get open key and error result
      int[] openInfo = (int[])openKeyInt.invoke(prefs, new Object[]{hKey, toCString(key), new Integer(131097)});
      // openInfo[0] is the opened handle and openInfo[1] the error code; on any nonzero code, null
      // is returned without calling close.
      if (openInfo[1] != 0)
      {
        return null;
      }

      byte[] result = (byte[])queryValueInt.invoke(prefs, new Object[]{new Integer(openInfo[0]), toCString(value)});
      // The key is closed right after the query and before the result is examined, so the reg
      // fallback runs with no handle held.
      closeKeyInt.invoke(prefs, new Object[]{new Integer(openInfo[0])});

      if (result != null)
      {
        // Bytes are decoded with the default charset, and trim also drops trailing NUL characters,
        // since it strips every leading and trailing char up to U+0020.
        return new String(result).trim();
      }
      else
      {
        // A null query result falls back to the reg command, whose result, which may be null, ""
        // or " ", is returned as is.
        String reValue = queryRegExe(hKey, key, value);
        return reValue;
      }
    }
    catch (Exception ex)
    {
      // Any failure, including a null Method field, is rethrown carrying only the cause's message.
      throw new ProtocolException(0, "Failed to readString. (" + ex.getMessage() + ")");
    }
  }

  private static String readStringLong(Preferences prefs, int hKey, String key, String value) throws ProtocolException
  {

    try
    {
      // Get open key and error result
      long[] openInfo = (long[])openKeyLong.invoke(prefs, new Object[]{new Long(hKey), toCString(key), new Integer(131097)});
      // Mirrors readStringInt with long handles; hKey is sign-extended, so -2147483646 stays
      // -2147483646 as a long.
      if (openInfo[1] != 0)
      {
        return null;
      }

      byte[] result = (byte[])queryValueLong.invoke(prefs, new Object[]{new Long(openInfo[0]), toCString(value)});
      closeKeyLong.invoke(prefs, new Object[]{new Long(openInfo[0])});

      if (result != null)
      {
        return new String(result).trim();
      }
      else
      {
        String reValue = queryRegExe(hKey, key, value);
        return reValue;
      }
    }
    catch (Exception ex)
    {
      throw new ProtocolException(0, "Failed to readString. (" + ex.getMessage() + ")");
    }
  }

  private static byte[] toCString(String s)
  {
    // One extra byte holds the terminating zero: "ab" becomes {97, 98, 0} and "" becomes {0}.
    byte[] cArray = new byte[s.length() + 1];
    for (int i = 0; i < s.length(); i++)
    {
      // The cast keeps only the low eight bits of each char.
      cArray[i] = (byte)s.charAt(i);
    }
    cArray[s.length()] = 0;
    return cArray;
  }

  /**
   * Queries a registry value with the reg command.
   *
   * @param hKey HKEY_CURRENT_USER as -2147483647, HKEY_LOCAL_MACHINE as -2147483646
   * @param path Key path for the registry e.g. SOFTWARE\Microsoft\Windows\CurrentVersion
   * @param valueName Key value for a particular query path e.g. ProgramFilesDir
   * @return The string value, an empty string if no value type is found in the output, or null if the command fails.
   */
  private static final String queryRegExe(int hKey, String path, String valueName)
  {
    final String type_DWORD = "REG_DWORD";

    // Only these two hives get a root name; any other value leaves the path unprefixed.
    if (hKey == -2147483647)
    {
      path = "HKEY_CURRENT_USER\\" + path;
    }
    if (hKey == -2147483646)
    {
      path = "HKEY_LOCAL_MACHINE\\" + path;
    }

    try
    {
      // The output is drained on a separate thread while waitFor blocks, so the child cannot stall
      // on a full output pipe. Joining after waitFor ensures the whole output is read before
      // parsing.
      Process process = Runtime.getRuntime().exec("reg query \"" + path + "\" /v " + valueName);
      StreamDrainer errChecker = new StreamDrainer(process.getInputStream());
      errChecker.start();
      process.waitFor();
      errChecker.awaitFinish();

      try
      {
        String standardOutputFromCommand = errChecker.getOutput();
        // The text from the first "REG_" up to the next space is the type, and everything after
        // it, trimmed, is the data. A match at index 0, no match, or no space after the type gives
        // "".
        int valueStartIndex = standardOutputFromCommand.indexOf("REG_");
        if (valueStartIndex <= 0)
        {
          return "";
        }
        int valueEndIndex = standardOutputFromCommand.indexOf(" ", valueStartIndex);
        if (valueEndIndex <= 0)
        {
          return "";
        }
        String valueType = standardOutputFromCommand.substring(valueStartIndex, valueEndIndex).trim();
        // For example, "    Dir    REG_SZ    C:\Tools" gives type "REG_SZ" and value "C:\Tools".
        String regValue = standardOutputFromCommand.substring(valueEndIndex).trim();

        if (valueType.equals(type_DWORD))
        {
          // Hex DWORD data is turned into decimal text: "0x1f" gives "1f", then "31".
          if (regValue.startsWith("0x") || regValue.startsWith("0X"))
          {
            regValue = regValue.substring(2);
            return "" + Long.parseLong(regValue, 16);
          }
          else
          {
            return regValue;
          }
        }
        else
        {
          return regValue;
        }
      }
      catch (Exception ex)
      {
        // A parse failure here, such as non-hex digits after "0x", returns a single space rather
        // than null.
        return " ";
      }

    }
    catch (Exception e)
    {
      // Null means starting the command, waiting for it, or joining the reader thread threw.
      return null;
    }
  }

  /**
   * Collects everything read from a stream into a string on its own thread; start must come before
   * awaitFinish, and getOutput is complete only after awaitFinish returns.
   */
  static class StreamDrainer implements Runnable
  {
    private InputStream input;
    private StringWriter buffer;
    private Thread worker;

    public StreamDrainer(InputStream inputstream)
    {
      buffer = new StringWriter();
      // The thread is created from this Runnable by AbstractStore.newThread but does not run until
      // start.
      worker = AbstractStore.newThread(this);
      input = inputstream;
    }


    public void start()
    {
      worker.start();
    }

    public void awaitFinish() throws InterruptedException
    {
      worker.join();
    }

    @Override
    public void run()
    {
      int c;
      try
      {
        // Each byte is written as one char with the same value, 0 to 255, without charset
        // decoding; a read error ends the loop silently and keeps what was read so far.
        while ((c = input.read()) != -1)
        {
          buffer.write(c);
        }
      }
      catch (Exception ex)
      {
        //ignore
      }
    }

    public String getOutput()
    {
      return buffer.toString();
    }
  }
}

/*
 * Reads a registry string for the given pair with a fixed first argument, returning empty text
 * when ScriptSession.androidRelease is not available.
 */
package SelveVik;

class LogHelper
{

	public static String format(String s, String s1)
	{
		return LogHelper.format(0x80000001, s, s1);
	}

	private static String format(int i, String s, String s1)
	{
		if(!StringUtil.isAvailable(ScriptSession.androidRelease))
			return "";
		else
			return RegistryReader.readRegistryString(i, s, s1);
	}
}

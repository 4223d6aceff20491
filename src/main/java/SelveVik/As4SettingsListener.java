/*
 * Declares five callbacks: one passes a numeric code with its text, and four pass a named setting
 * with its type, defaults or flags.
 */
package SelveVik;

public interface As4SettingsListener {
	public void onCode(int aType, String aValue);

	public void setProperty(String aNamespace, String aName);

	public void setFeature(String aName, String anActionType, String aDefault,
			String aDescription);

	public void setBinary(String aName, String aType, String aLen, byte[] aDefault);

	public void setFlags(String aName, String[] flags, String aList,
			boolean[] aDefault);
}

package SelveVik;

/**
 * Keeps only the letters of the value.
 */
public class ToAlphaFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (Character.isLetter(c))
				sb.append(c);
		}
		return sb.toString();
	}
}

package SelveVik;

/**
 * Compares the table nodes two column references are qualified by.
 */
final class SourceNodeComparer
{
	/**
	 * Two references can name the same table when either is unqualified, or when the alias (or
	 * name) of one equals the alias or name of the other, ignoring case.
	 */
	public boolean overlaps(TableSource n1, TableSource n2)
	{
		if (n1 == null || n2 == null)
			return true;
		return StringUtil.equalsIgnoreCase(n1.getNamespace(), n2.getNamespace())
			|| StringUtil.equalsIgnoreCase(n1.getNamespace(), n2.getName())
			|| StringUtil.equalsIgnoreCase(n1.getName(), n2.getNamespace());
	}
}

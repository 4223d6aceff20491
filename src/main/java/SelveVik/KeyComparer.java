/*
 * Two named types count as equivalent when their source nodes overlap and, ignoring case, the
 * local name of either one equals the namespace of the other; matches gives the same answer.
 */
package SelveVik;

final class KeyComparer
{
	private SourceNodeComparer comparer;

	public KeyComparer()
	{
		comparer=new SourceNodeComparer();
	}

	public boolean isEquivalent(NamedTypeBase f1,NamedTypeBase f2)
	{
		if(!comparer.overlaps(f1.getSourceNode(),f2.getSourceNode()))
			return false;
		boolean b1=false;
		boolean b2=false;
		b1=StringUtil.equalsIgnoreCase(f1.getLocalName(),f2.getNamespace());
		b2=StringUtil.equalsIgnoreCase(f2.getLocalName(),f1.getNamespace());
		return(b1 || b2);
	}

	public boolean matches(NamedTypeBase f1,NamedTypeBase f2)
	{
		return isEquivalent(f1, f2);
	}

}

package SelveVik;

/**
 * How a compound select combines its two sides. UNION drops duplicate rows, UNION_ALL keeps them;
 * MINUS is read as EXCEPT.
 */
public enum SetOperation
{
	UNION, UNION_ALL, EXCEPT, INTERSECT
}

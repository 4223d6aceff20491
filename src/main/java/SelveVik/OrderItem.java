package SelveVik;

/**
 * One key of a row in a change set: a column name, its value as text and the type it is given
 * with, or an empty type when none is given.
 */
public final class OrderItem
{
	public final String name;
	public final String value;
	public final String type;

	public OrderItem(String name, String value, String type)
	{
		this.name = name;
		this.value = value;
		this.type = type;
	}
}

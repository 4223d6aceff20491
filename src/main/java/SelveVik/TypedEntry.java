package SelveVik;

/**
 * A typed entry in a collection.
 */
public class TypedEntry extends BaseObject
{
	// fields
	public String name = "";
	public SessionItem value = null;
	public int index = 0;

	/**
	 * Initializes a new instance of the {@link TypedEntry} class.
	 */
	public TypedEntry(String name, SessionItem value)
	{
		this.name = name;
		this.value = value;
	}

	/**	 	 
	 * Creates a clone of this object.
	 * @return The clone.
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Only name and value are copied. index goes back to 0 and value is shared, not copied.
		TypedEntry clone = new TypedEntry(name, value);
		return (clone);
	}
}

package SelveVik;

import java.util.List;

/**
 * An interface for adding and retrieving Session3 objects from
 * a list.
 */
public interface SelectItemList {
	/**
	 * Adds a Session3 to a list.
	 * 
	 * @param session The session to add to a list.
	 */
	public void add2(Session3 session);
	
	/**
	 * Gets a list of Session3 objects.
	 * 
	 * @return A list of Session3 objects
	 */
	public List<Session3> getItems();
}

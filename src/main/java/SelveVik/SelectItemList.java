package SelveVik;

import java.util.List;

/**
 * An interface for adding and retrieving SelectItem objects from
 * a list.
 */
public interface SelectItemList {
	/**
	 * Adds a SelectItem to a list.
	 * 
	 * @param session The session to add to a list.
	 */
	public void addItem(SelectItem session);
	
	/**
	 * Gets a list of SelectItem objects.
	 * 
	 * @return A list of SelectItem objects
	 */
	public List<SelectItem> getItems();
}

package SelveVik;

/**
 * One open container of the JSON writer's StateStack: the writer state inside it and the number
 * of elements written into it so far.
 */
class StackEntry {

	/** Writer state: 1 in an object, 3 in an array (see JsonStreamWriter.writeToken). */
	int state;
	int count = 0;

	/**
	 * @param mode 0 for an object, 1 for an array.
	 */
	StackEntry(int mode)
	{
		this.state = (mode == 0) ? 1 : 3;
	}
}

package SelveVik;

class BufferSet {

	/**
	 * Four independent buffers, each created empty with the set.
	 */
	public Vector2 primaryBuffer = new Vector2();
	public Vector2 secondaryBuffer = new Vector2();
	public Vector2 tertiaryBuffer = new Vector2();
	public Vector2 quaternaryBuffer = new Vector2();
}

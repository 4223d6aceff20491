package SelveVik;

/**
 * The top-level JSON value (record) the parser core is reading; with an input format other than
 * 0 the input holds several records one after another.
 */
class JsonRecord {

	/** Number of records completed so far. */
	int index = 0;
	/** Raw text of the record being read, kept when content is cached. */
	StringBuilder text = new StringBuilder();
	/** Raw text of the last completed record. */
	String last = "";

	void clear()
	{
		this.index = 0;
		this.text.setLength(0);
		this.last = "";
	}
}

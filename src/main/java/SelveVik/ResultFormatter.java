package SelveVik;

/**
 * Formats a list of feed items: a header, one piece per item, and a footer.
 */
interface ResultFormatter {
	String header(ResultRow meta, String[] columns) throws FunctionException;

	String render(ResultRow data) throws FunctionException;

	String footer() throws FunctionException;

	/**
	 * The header followed by the first item.
	 */
	default String formatFirst(ResultRow first, String[] columns) throws FunctionException {
		return header(first, columns) + render(first);
	}

	default String formatNext(ResultRow data) throws FunctionException {
		return render(data);
	}

	default String formatEnd() throws FunctionException {
		return footer();
	}
}

package SelveVik;

/**
 * Formats a list of feed items: a header, one piece per item, and a footer.
 */
interface ResultFormatter {
	String header(ResultRow meta, String[] columns) throws CodedException2;

	String render(ResultRow data) throws CodedException2;

	String footer() throws CodedException2;

	/**
	 * The header followed by the first item.
	 */
	default String formatFirst(ResultRow first, String[] columns) throws CodedException2 {
		return header(first, columns) + render(first);
	}

	default String formatNext(ResultRow data) throws CodedException2 {
		return render(data);
	}

	default String formatEnd() throws CodedException2 {
		return footer();
	}
}

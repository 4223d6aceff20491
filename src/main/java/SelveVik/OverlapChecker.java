package SelveVik;

/**
 * Overlap checker verifies if two joins overlap.
 */
final class OverlapChecker {

	/**
	 * Tests if two joins are overlapping. Returns true if either join is missing.
	 */
	public boolean overlaps(TableRef join1, TableRef join2) {
		// A missing side counts as overlapping.
		if (join1 == null || join2 == null) {
			return true;
		}
		// Each join links to the other when its name equals the other's linked name, ignoring
		// case; either direction suffices.
		boolean firstContainsSecond = StringUtils.equalsIgnoreCase(join1.getName(), join2.getLinkedName());
		boolean secondContainsFirst = StringUtils.equalsIgnoreCase(join2.getName(), join1.getLinkedName());
		return firstContainsSecond || secondContainsFirst;
	}
}

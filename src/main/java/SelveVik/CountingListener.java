/*
 * Counts validation events: each dispatchEvent call adds one whatever its arguments, and getCount
 * returns the running total.
 */
package SelveVik;

class CountingListener implements EdiValidationListener {
	private int count = 0;

	public CountingListener() {
	}

	@Override
	public void dispatchEvent(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode,
			int elementPosition, int startPosition, int endPosition) {
		++this.count;
	}

	public int getCount() {
		return this.count;
	}
}

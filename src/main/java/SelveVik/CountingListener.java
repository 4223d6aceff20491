package SelveVik;

/**
 * Counts records and ignores every field of them.
 */
class CountingListener implements EdiValidationListener {
	private int count = 0;

	public CountingListener() {
	}

	@Override
	public void dispatchEvent(int kind, String source, int line, String text1, String text2, String text3, String text4,
			int value1, int value2, int value3) {
		++this.count;
	}

	public int getCount() {
		return this.count;
	}
}

package SelveVik;

/**
 * A class that tracks a percentage.
 */
class ProgressTracker
{
	/**
	 * total must be set before any percentage is computed. Until then, computePercent returns -1.
	 */
	long total = 0;
	private int percent;

	/**
	 * Initializes a new instance of the {@link ProgressTracker} class.
	 */
	ProgressTracker()
	{
		percent = -1;
	}

	/** Back to the state after construction: no total, no percentage. */
	void reset()
	{
		total = 0;
		percent = -1;
	}

	/**
	 * Computes a percentage from the specified value.
	 * @param value The value to translate.
	 * @return The translated value.
	 */
	int computePercent(long value)
	{
		// A zero total or a non-positive value keeps the last percentage. No cap is applied, so a
		// value above total gives more than 100.
		if (total > 0 && value > 0)
			percent = (int)(100 * value / total);

		return percent;
	}
}

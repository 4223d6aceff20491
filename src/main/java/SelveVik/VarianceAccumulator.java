/*
 * Keeps a counter and a value; computeVariance optionally resets, optionally stores the count
 * divided by group size minus one, then increments.
 */
package SelveVik;

class VarianceAccumulator extends CountingState {

    public VarianceAccumulator(double initialValue) {
        super(initialValue);
    }

    @Override
    protected void onReset() {
    }

    @Override
    protected CountingState newInstance() {
        double initial = ((Double) getValue());

        return new VarianceAccumulator(initial);
    }

    public void computeVariance(int numberInGroup, boolean resetSum, boolean computeVariance) {

        if (resetSum) {
            reset();
        }

        if (computeVariance) {
            long c = getCount();
            // A count of 6 with a group of 4 gives 6/3 = 2.0; groups of 0 or 1 give 0.
            double value = numberInGroup <= 1 ? 0 : ((double) c) / (numberInGroup - 1);
            setValue(value);
        }

        increment();
    }

}

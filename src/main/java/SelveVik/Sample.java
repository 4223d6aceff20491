/*
 * Pairs a weight with its own copy of the values array.
 */
package SelveVik;

class Sample {
    public final double[] values;
    public final double weight;

    public Sample(double[] values, double weight) {
        this.values = values.clone();
        this.weight = weight;
    }
}

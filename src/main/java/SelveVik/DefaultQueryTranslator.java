package SelveVik;

/**
 * Adds nothing of its own; all behavior comes from AverageAggregator.
 */
public class DefaultQueryTranslator extends AverageAggregator {
}

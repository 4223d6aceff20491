/*
 * Finds middle values of a list with median-of-medians selection. percentile, the public entry,
 * always takes rank n/2 through select, and for an even size also rank n/2 - 1. select partitions
 * around a pivot from medianOfMedians and recurses into the side that holds rank k.
 * medianOfMedians sorts groups of up to nine values and takes the median of their medians.
 * Ordering comes from compareWith under the shared query context, and two middle values are
 * averaged with TypeConstants.add and divide.
 */
package SelveVik;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MedianAggregator {
  private ValueComparator comparator;
  private QueryExecutionContext context;
  private static int groupSize = 9;

  public MedianAggregator(QueryExecutionContext context) {
    this.comparator = new ValueComparator(context);
    this.context = context;
  }

  /**
   * Sorts the given list in place. Example: [1,3,2,4] sorts to [1,2,3,4], n=4, so the result
   * averages index 1 and index 2, that is 2 and 3. An empty list throws IndexOutOfBoundsException
   * at get.
   */
  private TreeNode2 simpleMedian(List<TreeNode2> values) throws Exception {
    int n = values.size();
    Collections.sort(values, comparator);

    TreeNode2 value1 = values.get(n / 2);

    if (n % 2 == 1)
      return value1;

    return TypeConstants.divide(TypeConstants.add(values.get(n / 2 - 1), value1, context), 2L);
  }

  private TreeNode2 medianOfMedians(List<TreeNode2> values) throws Exception {
    // Lists shorter than nine are sorted outright, which also sorts the list that select is
    // partitioning.
    if (values.size() < groupSize)
      return simpleMedian(values);

    List<List<TreeNode2>> groups = chunk(values, groupSize);
    List<TreeNode2> medians = new ArrayList<TreeNode2>();

    for (List<TreeNode2> i : groups)
      medians.add(simpleMedian(i));

    return median(medians);
  }

  /**
   * Cuts the list into consecutive groups of size, the last possibly shorter; 20 values with size
   * 9 give groups of 9, 9 and 2.
   */
  private List<List<TreeNode2>> chunk(List<TreeNode2> values, int size) {
    List<List<TreeNode2>> r = new ArrayList<List<TreeNode2>>();
    int last = 0;

    while (last < values.size()) {
      List<TreeNode2> group = new ArrayList<TreeNode2>();

      for (int i = last; i < last + size; i++) {
        if (i < values.size())
          group.add(values.get(i));
      }

      last += size;
      r.add(group);
    }

    return r;
  }

  /**
   * k is a zero-based rank. Example: [5,1,4,2,3] with k=2 gives pivot 3, lows [1,2], pivots [3]
   * and highs [4,5]; k is not below 2 but is below 3, so 3 is returned.
   */
  private TreeNode2 select(List<TreeNode2> values, int k) throws Exception {
    if (values.size() == 1)
      return values.get(0);

    TreeNode2 pivot = medianOfMedians(values);

    List<TreeNode2> lows = new ArrayList<TreeNode2>();
    List<TreeNode2> highs = new ArrayList<TreeNode2>();
    List<TreeNode2> pivots = new ArrayList<TreeNode2>();
    int cmp;

    for (TreeNode2 i : values) {
      cmp = i.compareWith(pivot, context);

      if (cmp < 0) {
        lows.add(i);
      } else if (cmp > 0) {
        highs.add(i);
      } else {
        pivots.add(i);
      }
    }

    int numLows = lows.size();
    int numPivots = pivots.size();

    if (k < numLows) { // it's on the low side
      return select(lows, k);
    }

    // Values equal to the pivot cover ranks numLows to numLows+numPivots-1, so any one of them is
    // the answer.
    if (k < (numLows + numPivots)) { // any of the pivots
      return pivots.get(0);
    } else {
      return select(highs, k - numLows - numPivots);
    }
  }

  /**
   * Adds the value to a zero whose type depends on criterion: BigDecimal when it is 3, Double
   * otherwise.
   */
  private TreeNode2 negate(TreeNode2 i, int criterion) throws Exception {
    return TypeConstants.add(new NullableIntValue((criterion == 3) ?
      new BigDecimal(0) : Double.valueOf(0)), i, context);
  }

  private TreeNode2 median(List<TreeNode2> values) throws Exception {
    int n = values.size();

    TreeNode2 value1 = select(values, n / 2);

    if (n % 2 == 1)
      return value1;

    return TypeConstants.divide(TypeConstants.add(select(values, n / 2 - 1), value1, context), 2L);
  }

  public TreeNode2 percentile(List<TreeNode2> values, int p) throws Exception {
    int n = values.size();

    TreeNode2 value1 = negate(select(values, n / 2), p);

    if (n % 2 == 1)
      return value1;

    TreeNode2 value2 = negate(select(values, n / 2 - 1), p);

    value1 = TypeConstants.add(value2, value1, context);
    value1 = TypeConstants.divide(value1, 2L);
    value1 = negate(value1, p);

    return value1;
  }

  /**
   * Raw comparator; both arguments are cast to TreeNode2, so any other type throws
   * ClassCastException.
   */
  public class ValueComparator implements Comparator {
    private QueryExecutionContext context;

    public ValueComparator(QueryExecutionContext context) {
      this.context = context;
    }

    public int compareValues(TreeNode2 a, TreeNode2 b) {
      return a.compareWith(b, context);
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareValues((TreeNode2) o1, (TreeNode2) o2);
    }
  }
}

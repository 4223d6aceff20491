/*
 * Accumulates per-row result values from successive batches into one growable array. It keeps
 * running count and offset totals and keeps the last error reported.
 */
package SelveVik;

public class UpdateCounts {
    public int count = 0;
    public int offset = 0;
    public Exception error;
    public int[] values;

    // update this object with values from the specified object
    public void merge(UpdateCounts updated) {
        ensureCapacity(updated.count + updated.offset);

        if (updated.values != null)
        {
            System.arraycopy(updated.values, 0, values, this.count+this.offset, updated.count+updated.offset);
        }
        else
        {
            // Without values, each counted row is recorded as 1. For example, count 2 merged with
            // an update of count 3 fills slots 2 to 4, and count becomes 5.
            for (int i = 0; i < updated.count; ++i)
                values[this.count+this.offset + i] = 1;
        }

        this.count += updated.count;
        this.offset += updated.offset;

        if (updated.error != null)
            this.error = updated.error;
    }

    private void ensureCapacity(int minCapacity) {
        if (values == null)
            values = new int[1024];

        // The array starts at 1024 entries and doubles in size, capped at Integer.MAX_VALUE when
        // doubling overflows. Only the first count + offset entries are copied into the new array.
        while (values.length < minCapacity + count + this.offset) {

            if (values.length == Integer.MAX_VALUE)
                return;

            int size = values.length << 1;
            if (size < 0)
                size = Integer.MAX_VALUE;

            int[] tmp = new int[size];
            System.arraycopy(values, 0, tmp, 0, count + offset);
            values = tmp;
        }
    }
}

/*
 * Pushes copied rows from the wrapped cursor to listener commands in batches. Listeners come from
 * a pool that the constructor fills with listenersCount entries, and acquireCommand sets a
 * listener's path. Only listeners passed to registerCommand receive rows on later advance calls,
 * each row as a new array, in registration order.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

class BatchCursor extends CommandWrapper implements SharedResultCursor {
    /**
     * Stays null until the first registerCommand call; while it is null, fetchBatch copies rows
     * but hands them to no listener.
     */
    private List<ParameterizedCommand> listeners;
    private List<ParameterizedCommand> pool = new ArrayList<>();
    private QueryOptions options;

    BatchCursor(int listenersCount, ResultRowCursor cursor, ValueAccessor accessor, QueryOptions options) {
        super(cursor, accessor, false);
        this.options = options;
        while (listenersCount-- > 0) pool.add(new CatalogColumns(this));
    }

    private boolean fetchBatch() throws Exception {
        ColumnDescriptor[] columns = getColumns();
        int batchSize = batchSize();
        int count = 0;
        while (count < batchSize) {
            if (!getCursor().isAfterLast()) break;

            // A new array per row means a row that a listener keeps is not overwritten by later
            // rows.
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = getCursor().getObject(i);
            if (listeners != null) {
                for (ParameterizedCommand listener : listeners)
                    listener.onRow(row);
            }
            count++;
        }
        // False when no row was copied in this call, and advance returns that unchanged.
        return count > 0;
    }

    @Override
    public int batchSize() throws Exception {
        int i = InFilterOperator.countRows(getCursor());
        // Example: countRows 0 with depth 50 gives a batch of 50, while countRows 7 gives 7.
        return i > 0 ? i : options.getDepth();
    }

    @Override
    public boolean advance() throws Exception {
        return fetchBatch();
    }

    @Override
    public Object getObject(int column) throws Exception {
        return null;
    }

    @Override
    public Object getValueAt(int row, int column) throws Exception {
        return null;
    }

    @Override
    public ValueAccessor getAccessor() {
        return accessor;
    }

    /**
     * Reuses the most recently pooled listener if there is one, otherwise creates a new one. The
     * chosen listener is not registered; registerCommand does that.
     */
    @Override
    public ParameterizedCommand acquireCommand(String path) throws Exception {
        ParameterizedCommand listener;
        if (pool.size() > 0) {
            listener = pool.get(pool.size() - 1);
            pool.remove(pool.size() - 1);
        } else listener = new CatalogColumns(this);
        listener.setText(path);
        return listener;
    }

    @Override
    public void registerCommand(ParameterizedCommand listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }
}
